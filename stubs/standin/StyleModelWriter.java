/*
 * Writes src/main/assets/stylize_quantized.pb, a stand-in for the trained style-transfer model,
 * which can't be had here. It has the same inputs and output op: each output pixel is the sigmoid
 * of a colour mix of the input pixel, and the mix is the style_num-weighted sum of 26 fixed
 * per-style mixes.
 */
package standin;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.op.Ops;
import org.tensorflow.types.TFloat32;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class StyleModelWriter {

    public static void main(String[] args) throws IOException {
        float[][] mixes = new float[26][9];
        for (int style = 0; style < 26; style++) {
            Random random = new Random(style);
            for (int i = 0; i < 9; i++) {
                mixes[style][i] = (float) (random.nextGaussian() * 3 + (i % 4 == 0 ? 3 : 0));
            }
        }
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> input = tf.withName("input").placeholder(TFloat32.class);
            Operand<TFloat32> styleNum = tf.withName("style_num").placeholder(TFloat32.class);
            Operand<TFloat32> mix = tf.reshape(tf.linalg.matMul(tf.reshape(styleNum, tf.constant(new int[]{1, 26})),
                    tf.constant(mixes)), tf.constant(new int[]{3, 3}));
            Operand<TFloat32> pixels = tf.math.sub(tf.reshape(input, tf.constant(new int[]{-1, 3})), tf.constant(0.5f));
            Operand<TFloat32> mixed = tf.reshape(tf.linalg.matMul(pixels, mix), tf.shape(input));
            tf.withSubScope("transformer").withSubScope("expand").withSubScope("conv3").withSubScope("conv")
                    .withName("Sigmoid").math.sigmoid(mixed);
            try (FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/main/assets/stylize_quantized.pb")) {
                graph.toGraphDef().writeTo(out);
            }
        }
    }
}
