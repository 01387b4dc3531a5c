/*
 * Stand-in for TensorFlow's Android inference library, whose native code runs on Android only.
 * This replacement runs the same graph with TensorFlow Java; only the members the app calls.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Session session;
    private final Map<String, Tensor> feeds = new LinkedHashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        // A name without the asset prefix is still opened as an asset here, while the library
        // reads such a name as a file path.
        String name = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
        try (InputStream in = assetManager.open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            Graph graph = new Graph();
            graph.importGraphDef(GraphDef.parseFrom(bytes.toByteArray()));
            session = new Session(graph);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        Tensor old = feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    /**
     * enableStats is ignored here, while the library gathers run statistics when it is true.
     */
    public void run(String[] outputNames, boolean enableStats) {
        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> feed : feeds.entrySet()) {
            runner.feed(feed.getKey(), feed.getValue());
        }
        for (String output : outputNames) {
            runner.fetch(output);
        }
        try (Result result = runner.run()) {
            for (int i = 0; i < outputNames.length; i++) {
                TFloat32 tensor = (TFloat32) result.get(i);
                float[] values = new float[(int) tensor.size()];
                tensor.copyTo(DataBuffers.of(values, false, false));
                outputs.put(outputNames[i], values);
            }
        } finally {
            for (Tensor tensor : feeds.values()) {
                tensor.close();
            }
            feeds.clear();
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] values = outputs.get(outputName);
        System.arraycopy(values, 0, dst, 0, Math.min(values.length, dst.length));
    }
}
