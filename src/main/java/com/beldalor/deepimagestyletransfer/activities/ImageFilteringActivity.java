/*
 * Runs on-device style transfer on the image stored at temp.pierra and lets the user blend, save,
 * share or animate the result. onCreate sizes the resolution buttons by total device memory, fills
 * the style thumbnail list and loads the TensorFlow model. handleMessage receives messages through
 * mHandler, which the thumbnail adapter is given; it reads a style number, resizes and pads the
 * image to a square, builds a style vector and runs stylizeImage on a worker thread. The original
 * and styled results are kept as OpenCV Mats that the slider blends on blendExecutor, and the menu
 * copies lastArt.pierra to a timestamped JPEG or starts a GIF task from those Mats.
 */
package com.beldalor.deepimagestyletransfer.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.chrisbanes.photoview.PhotoView;
import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.adapters.ThumbnailsAdapter;
import com.beldalor.deepimagestyletransfer.application.PierraApplication;
import com.beldalor.deepimagestyletransfer.asynctasks.CreateGIFAsyncTask;
import com.beldalor.deepimagestyletransfer.helpers.BitmapUtils;
import com.beldalor.deepimagestyletransfer.helpers.FileUtils;
import com.beldalor.deepimagestyletransfer.helpers.GravitySnapHelper;
import com.beldalor.deepimagestyletransfer.helpers.ThumbnailItem;
import com.beldalor.deepimagestyletransfer.helpers.Utils;
import com.beldalor.deepimagestyletransfer.preferences.Preferences;
import com.sdsmdg.tastytoast.TastyToast;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Implements Handler.Callback so that mHandler, built with this activity as its callback, hands
 * every thumbnail message to handleMessage on the thread that created the handler.
 */
public class ImageFilteringActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Target sizes in pixels for the eight size buttons
     */
    final int[] sizeOptions = {384,500,720,1024,1280,1440,1600,1900};
    /**
     * Keys of the form size_style, such as "1024_5", for results generated since this activity
     * instance was created; the list starts empty, so files cached by earlier instances are not
     * looked up here.
     */
    List<String> cachedNames = new ArrayList<>();
    private Bitmap bitmap;
    /**
     * Reused as the output buffer of BitmapUtils.blendBitmaps: each slider release passes the
     * current instance in and stores whatever bitmap comes back.
     */
    Bitmap blendedBitmap;
    private int width;
    private int height;
    /**
     * Side length in pixels of the square bitmap fed to the model; handleMessage sets it to the
     * larger rounded dimension, or to destSize when a resize happens.
     */
    int currentSize = 500;
    /**
     * Pixel buffers for stylizeImage, allocated by the native helpers for each run; stylizeImage
     * indexes floatValues up to three times the length of intValues, one float per colour channel.
     */
    private int[] intValues;
    private float[] floatValues;
    /**
     * Style weights fed to the model's style node, one per style; handleMessage zeroes the array
     * before setting new weights, so no weight from a previous tap carries over.
     */
    private final float[] styleVals = new float[NUM_STYLES];
    String tempImagePath,savedFileName=null;
    private RecyclerView thumbListView;
    ThumbnailsAdapter adapter = null;
    /**
     * Built during construction on the thread that creates the activity, so messages sent to it
     * run handleMessage on that thread's looper.
     */
    private Handler mHandler = new Handler(this);
    private TensorFlowInferenceInterface inferenceInterface;
    /**
     * The model is read from the app's assets by TensorFlowInferenceInterface; the node names
     * below must match the graph inside that file or feed, run and fetch will fail.
     */
    private static final String MODEL_FILE = "file:///android_asset/stylize_quantized.pb";
    private static final String INPUT_NODE = "input";
    private static final String STYLE_NODE = "style_num";
    private static final String OUTPUT_NODE = "transformer/expand/conv3/conv/Sigmoid";
    private static final int NUM_STYLES = 26;
    private PhotoView mainImage;
    private RadioButton[] btnSizes;
    private ProgressDialog progress;
    boolean isSquare,isLandscape;
    private SharedPreferences preferences;
    /**
     * Stays true until a style result or the original has been written and shown; the download,
     * GIF and share menu items refuse to act while it is true.
     */
    boolean noStyleApplied = true;
    private Bitmap originalBitmap,destBitmap;
    private DiscreteSeekBar skbarAdjust;
    /**
     * Allocated only by a completed generation run and then reused by the cache path; the slider
     * and the GIF task both read these Mats, so they are null until the first successful run.
     */
    Mat originalMat,styledMat,workMat;
    // Slider blends run one at a time, in release order, since each writes workMat,
    // blendedBitmap and the same files.
    private static final ExecutorService blendExecutor = Executors.newSingleThreadExecutor();
    private String cacheName;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences sharedPrefs;
    private FloatingActionButton fabCancel;
    private Bitmap bmp;
    /**
     * remainingSeconds is counted down by the estimate thread while elapsedSeconds is set by
     * stylizeImage and later folded into the stored average.
     */
    int remainingSeconds,elapsedSeconds;
    private static final String TAG = "PierraImageFiltering";
    int estimatedSeconds = 0;
    int runCount = 0;
    boolean isProcessing = false;

    static {
        // Loads the OpenCV native libraries once when the class is loaded, before any Mat is
        // created; a failure is only logged, so later Mat use would fail.
        if(!OpenCVLoader.initDebug())
            Log.e(TAG,"OpenCV error");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filtering);
        // Loads the library behind initIntegerArray and initFloatArray; it must be loaded before
        // handleMessage calls either native method.
        System.loadLibrary("native-lib");
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = sharedPrefs.edit();
        // The note dialog appears until the user ticks the prompt check box; the callback stores
        // the box's state on any button, so closing without ticking keeps showing it.
        boolean showAgain = sharedPrefs.getBoolean(Preferences.getShowAgainPrefString(),false);
        if(!showAgain){
            new MaterialDialog.Builder(this)
                    .title("NOTE")
                    .content("If this app crashes while processing, try with a lower size(percentage).")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            prefsEditor.putBoolean(Preferences.getShowAgainPrefString(),dialog.isPromptCheckBoxChecked());
                            prefsEditor.apply();
                        }
                    })
                    .checkBoxPromptRes(R.string.dont_show_again, false, null)
                    .positiveText("Ok")
                    .show();
        }

        // Not cancelable, so the user cannot dismiss the spinner while a worker thread is still
        // stylizing; only the worker's final UI callback dismisses it.
        progress = new ProgressDialog(ImageFilteringActivity.this);
        progress.setTitle("Processing...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);

        // getSupportActionBar can return null when the theme has no action bar; the catch keeps
        // that from stopping onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }catch (Exception e){
            Log.e(TAG,"ActionBar");
        }

        // totalMem is the device's total RAM in bytes and drives which size buttons are offered
        // below.
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;

        btnSizes = new RadioButton[sizeOptions.length];
        thumbListView = findViewById(R.id.thumbnails_recycler);
        mainImage = findViewById(R.id.place_holder_imageview);
        skbarAdjust = findViewById(R.id.adjust_bar);
        // The slider starts at 100 and hidden; it becomes visible only after a style result or a
        // cached result is loaded.
        skbarAdjust.setProgress(100);
        skbarAdjust.setVisibility(View.GONE);

        skbarAdjust.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // The value is read on the UI thread at release and captured, so the queued blend
                // uses the position the user let go at even if the slider moves again.
                final int progressValue = seekBar.getProgress();
                blendExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on blendExecutor, off the UI thread; it relies on originalMat and
                        // styledMat having been filled by a generation run or the cache path,
                        // which is also what makes the slider visible.
                        blendedBitmap = BitmapUtils.blendBitmaps(originalMat,styledMat,workMat,blendedBitmap,progressValue);
                        // Views may only be touched on the UI thread, so the new bitmap is posted
                        // to mainImage instead of set directly.
                        mainImage.post(new Runnable() {
                            @Override
                            public void run() {
                                mainImage.setImageBitmap(blendedBitmap);
                            }
                        });
                        File externalDir = Environment.getExternalStorageDirectory();
                        String dirPath = externalDir.getAbsolutePath() + File.separator + getResources().getString(R.string.app_name);
                        String dirPathCache = externalDir.getAbsolutePath() + File.separator + getResources().getString(R.string.app_name) + "cache";
                        // preferences is assigned later in onCreate, but this line only runs after
                        // a slider release, by which time onCreate has finished.
                        boolean water = preferences.getBoolean(Preferences.getWatermarkPrefString(),true);
                        // Each blend is written with the name "random" to both the app directory
                        // and its cache directory, and the watermark setting defaults to true when
                        // unset.
                        Utils.writeBitmapToDisk(dirPath,dirPathCache,blendedBitmap,water,"random");
                    }
                });
            }
        });

        //Add Mappings
        btnSizes[0] = findViewById(R.id.size_250);
        btnSizes[1] = findViewById(R.id.size_500);
        btnSizes[2] = findViewById(R.id.size_750);
        btnSizes[3] = findViewById(R.id.size_1000);
        btnSizes[4] = findViewById(R.id.size_1250);
        btnSizes[5] = findViewById(R.id.size_1500);
        btnSizes[6] = findViewById(R.id.size_1750);
        btnSizes[7] = findViewById(R.id.size_2000);

        fabCancel = findViewById(R.id.cancel_process);
        fabCancel.setVisibility(View.GONE);

        // Default state before the memory checks: all eight buttons visible, labels scaled against
        // 2000, and index 7 as the top visible button.
        double max = 2000.000;
        int indexToCheck = 7;
        boolean showPercentage = sharedPrefs.getBoolean(Preferences.getImageSizePrefString(),false);
        // With the percentage preference on, every label is a percentage of 2000 in steps of 250
        // and truncated: from index 7 down the labels read 100, 87, 75, 62, 50, 37, 25 and 12.
        if(showPercentage) {
            double current = max;
            double perc;
            for (int i = 7; i >= 0; i--) {
                perc = (current/max)*100;
                current-=250.00;
                btnSizes[i].setText(""+(int)perc);
            }
        }
        else{
            // Each tier hides the buttons above it and relabels the rest as percentages of its top
            // size; the two larger thresholds carry an l suffix because they exceed the largest
            // int value, while the first two fit in an int.
            if (totalMemory < 1500016736) {
                btnSizes[7].setVisibility(View.GONE);
                btnSizes[6].setVisibility(View.GONE);
                btnSizes[4].setVisibility(View.GONE);
                btnSizes[5].setVisibility(View.GONE);
                // With under about 1.5 GB only buttons 0 to 3 stay visible, labelled 25, 50, 75
                // and 100 against a max of 1000.
                indexToCheck = 3;
                max = 1000.000;
                double current = max;
                double perc;
                for (int i = 3; i >= 0; i--) {
                    perc = (current/max)*100;
                    current-=250.00;
                    btnSizes[i].setText(""+(int)perc);
                }
            }
            else if(totalMemory < 2000016736){
                btnSizes[7].setVisibility(View.GONE);
                btnSizes[6].setVisibility(View.GONE);
                btnSizes[5].setVisibility(View.GONE);
                indexToCheck = 4;
                max = 1250.000;
                double current = max;
                double perc;
                for (int i = 4; i >= 0; i--) {
                    perc = (current/max)*100;
                    current-=250.00;
                    btnSizes[i].setText(""+(int)perc);
                }
            }
            else if(totalMemory < 2500016736l){
                btnSizes[7].setVisibility(View.GONE);
                btnSizes[6].setVisibility(View.GONE);
                indexToCheck = 5;
                max = 1500.000;
                double current = max;
                double perc;
                for (int i = 5; i >= 0; i--) {
                    perc = (current/max)*100;
                    current-=250.00;
                    btnSizes[i].setText(""+(int)perc);
                }
            }
            else if(totalMemory < 3000016736l){
                btnSizes[7].setVisibility(View.GONE);
                indexToCheck = 6;
                max = 1750.000;
                double current = max;
                double perc;
                for (int i = 6; i >= 0; i--) {
                    perc = (current/max)*100;
                    current-=250.00;
                    btnSizes[i].setText(""+(int)perc);
                }
            }
            else{
                indexToCheck = 7;
                max = 2000.000;
                double current = max;
                double perc;
                for (int i = 7; i >= 0; i--) {
                    perc = (current/max)*100;
                    current-=250.00;
                    btnSizes[i].setText(""+(int)perc);
                }
            }
        }
        // The preselected button is always two below the top visible one: with index 7 on top,
        // button 5 is checked; with index 3 on top, button 1 is checked.
        btnSizes[indexToCheck - 2].setChecked(true);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false);
        horizontalLayoutManager.scrollToPosition(0);
        thumbListView.setLayoutManager(horizontalLayoutManager);
        // The list's size does not depend on adapter contents, so RecyclerView can skip
        // remeasuring itself when items change.
        thumbListView.setHasFixedSize(true);

        // Snaps a scrolled thumbnail so the nearest item aligns with the start edge of the
        // horizontal list.
        GravitySnapHelper helper = new GravitySnapHelper(Gravity.START);
        helper.attachToRecyclerView(thumbListView);

        //Get Temp Image Path
        tempImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + getResources().getString(R.string.app_name) +
                File.separator + "temp" + ".pierra";

        //Initialize the preference manager
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // NO_CACHE makes Picasso skip its memory cache, because the same temp file path holds new
        // content each time and a cached bitmap for that path would be stale.
        File temp = new File(tempImagePath);
        Picasso.with(ImageFilteringActivity.this).load(temp).memoryPolicy(MemoryPolicy.NO_CACHE).into(mainImage);

        //Populate the list
        setupThumbnails();
        //Initialize the inference interface
        initAndLoadTensorFlow();
    }

    /**
     * Copies lastArt.pierra to a new timestamped file on a background thread, then shows the saved
     * path and asks the media scanner to index it on the UI thread.
     */
    void saveImage(){
        //Save the filtered image

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date currentDate = new Date();
        // Names follow pierra-yyyyMMdd-HHmmss.jpg, so two saves within the same second produce the
        // same file name.
        savedFileName = String.format("pierra-%s.jpg",dateFormat.format(currentDate));

        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                getResources().getString(R.string.app_name);
        final String fileName = savedFileName;

        File lastArt = new File(dirPath + File.separator + "lastArt" + ".pierra");

        // The file copy runs off the UI thread; only the toast and the scan request are posted
        // back, since both touch UI-bound state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(lastArt);
                    // A false return from saveBitmapFromInputStream shows nothing; only a missing
                    // lastArt file produces the error toast.
                    if(FileUtils.saveBitmapFromInputStream(getApplicationContext(),fis,fileName))
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //saved
                                TastyToast.makeText(getApplicationContext(), String.format(getString(R.string.saved_as),dirPath + File.separator + fileName), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                                MediaScannerConnection.scanFile(getApplicationContext(),new String[] { dirPath + File.separator + fileName }, new String[] { "image/jpeg" }, null);
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TastyToast.makeText(getApplicationContext(),getString(R.string.error), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the thumbnail list once and wires the adapter to mHandler, which is how style
     * selections reach handleMessage.
     */
    void setupThumbnails(){
        List<ThumbnailItem> thumbs = buildThumbnailItems();
        adapter = new ThumbnailsAdapter(thumbs,mHandler,this);
        thumbListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Finishes this activity and restarts the splash screen in a fresh task;
     * FLAG_ACTIVITY_CLEAR_TASK removes every other activity in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ImageFilteringActivity.this.finish();
        Intent i = new Intent(ImageFilteringActivity.this,SplashScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Creates the inference interface from the asset model and decodes temp.pierra into bitmap;
     * handleMessage calls recycle on that bitmap before decoding again, so it expects a decoded
     * bitmap here.
     */
    public void initAndLoadTensorFlow() {
        //Initialize the Model
        inferenceInterface = new TensorFlowInferenceInterface(getAssets(), MODEL_FILE);
        String tempImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + getResources().getString(R.string.app_name) + File.separator + "temp" + ".pierra";

        File tempImage = new File(tempImagePath);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // decodeFile returns null when the file is missing or cannot be decoded.
        bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath(),o);
    }


    /**
     * Builds the thumbnail list with the original first and then one item per style name, pairing
     * each name with the drawable at the same position.
     */
    List<ThumbnailItem> buildThumbnailItems(){
        List<ThumbnailItem> items = new ArrayList<>();
        //Then populate all the styles

        int[] thumbImages = {R.drawable.style0,R.drawable.style1,R.drawable.style2,R.drawable.style3,R.drawable.style4,
                R.drawable.style5,R.drawable.style6,R.drawable.style7,R.drawable.style8,R.drawable.style9,R.drawable.style10,
                R.drawable.style11,R.drawable.style12,R.drawable.style13,R.drawable.style14,R.drawable.style15,R.drawable.style16,
                R.drawable.style17, R.drawable.style18,R.drawable.style19,R.drawable.style20,R.drawable.style21,R.drawable.style22,
                R.drawable.style23,R.drawable.style24,R.drawable.style25,R.drawable.style26,R.drawable.style27};


        // Style number -1 marks the original image; handleMessage treats it as "write the unstyled
        // image" rather than running the model.
        ThumbnailItem t1 = new ThumbnailItem(R.drawable.whitebackground, getString(R.string.original), -1);
        items.add(t1);
        String[] filterNames = {"Uranans","Harmony","Frozen","Mononoke","Matrix","Mystery","Splashy","Elementary","Evocative",
                "Candy","Mosaic","Velvet","Voltaic","Ablaze","Guardians","Lines","Vortex","Grid","Cezanne","Starry",
                "Musk","Graffiti","Cassatt","Udnie","Waves","Jungle","Windy Night","Royal Dazzle"};

        // i runs from 1 to 28 and each item gets style number i - 1, so styles 0 to 27 are
        // produced; 0 to 25 match single model styles and 26 and 27 are the mixed ones built in
        // handleMessage.
        for(int i = 1;i <= filterNames.length;i++){
            // A name of "_" drops that entry without shifting the others, since the style number
            // still comes from its position.
            if(!filterNames[i-1].equals("_")){
                ThumbnailItem tI = new ThumbnailItem(thumbImages[i-1], filterNames[i-1], i - 1);
                items.add(tI);
            }
        }

        return items;
    }

    /**
     * Returns a fresh snapshot of system memory each call; handleMessage checks its lowMemory flag
     * before every style request.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Handles one style request: reloads a cached result, shows the original, or resizes, pads,
     * stylizes and caches a new result. It always returns true, so the message counts as handled
     * in every branch.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // When the system reports low memory the request is dropped with only a warning toast.
        if(getAvailableMemory().lowMemory){
            TastyToast.makeText(getApplicationContext(),getString(R.string.low_memory), TastyToast.LENGTH_LONG, TastyToast.WARNING);
        }
        else {
            //Handle the message
            final int style = (int) msg.obj;
            // Hidden at the start of every request so the slider cannot blend stale Mats while a
            // new result is loading.
            skbarAdjust.setVisibility(View.GONE);
            if(style != -1){
                isProcessing = true;
                int destSize = 0;

                //Selected Size of image to process
                for(int i = 0;i <sizeOptions.length;i++){
                    // destSize comes from the first checked button by index, not from its visible
                    // label; with no button checked it stays 0.
                    if(btnSizes[i].isChecked()){
                        destSize = sizeOptions[i];
                        break;
                    }
                }
                // Sizes of 1000 and up correspond to the buttons from index 3 upward (1024, 1280
                // and so on).
                if(destSize >= 1000)
                    TastyToast.makeText(getApplicationContext(),getString(R.string.long_time), TastyToast.LENGTH_LONG, TastyToast.DEFAULT);

                // The key combines size and style, so the same style at two sizes is cached
                // separately, such as "1024_5" and "1440_5".
                cacheName = destSize+"_"+style;
                // A hit skips the model entirely: the styled image and the original of that size
                // are read back from the cache directory and pushed into the existing Mats.
                if(cachedNames.indexOf(cacheName) != -1){
                    Log.e(TAG,cacheName);
                    //Already in cache, dont process, just load
                    isProcessing = false;
                    String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + getResources().getString(R.string.app_name) + "cache";
                    // Called on every displayed result, both cached and newly generated, and on
                    // the original branch.
                    adapter.setLastPosition();
                    Picasso.with(getApplicationContext()).load(new File(dirPath,cacheName+".pierra")).memoryPolicy(MemoryPolicy.NO_CACHE).into(mainImage);
                    destBitmap = BitmapFactory.decodeFile(dirPath + File.separator + cacheName + ".pierra");
                    // bitmapToMat writes into the existing styledMat and originalMat, which were
                    // allocated by the run that added this cache name.
                    org.opencv.android.Utils.bitmapToMat(destBitmap,styledMat);

                    //load original bitmap
                    originalBitmap = BitmapFactory.decodeFile(dirPath + File.separator + "original" + destSize +".pierra");
                    org.opencv.android.Utils.bitmapToMat(originalBitmap,originalMat);
                    // blendedBitmap is reset to a mutable copy of the original so the next slider
                    // blend has a buffer matching this size.
                    blendedBitmap = originalBitmap.copy(originalBitmap.getConfig(),true);
                    //Reset progress bar
                    skbarAdjust.setVisibility(View.VISIBLE);
                    skbarAdjust.setProgress(100);
                    return true; //Exit Function
                }

                // Timing preferences are kept per size, so each destSize keeps its own average and
                // run count.
                String timePref = Preferences.getTimePrefString(destSize);
                String countPref = Preferences.getCountPrefString(destSize);
                estimatedSeconds = sharedPrefs.getInt(timePref,0);
                runCount = sharedPrefs.getInt(countPref,0);
                elapsedSeconds = 0;
                Log.e(TAG,estimatedSeconds+" "+runCount+" "+elapsedSeconds);
                // With at least one earlier run at this size, a background thread counts down from
                // the stored average once a second; without one, a fixed message explains that the
                // estimate comes later.
                if(runCount != 0){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            remainingSeconds = estimatedSeconds;
                            // The loop runs estimatedSeconds + 1 times regardless of the dialog;
                            // the UI runnable only skips the message update once the dialog is no
                            // longer showing.
                            while (remainingSeconds >= 0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(progress.isShowing())
                                            progress.setMessage("Estimated Time Left: "+remainingSeconds+" seconds");
                                        else
                                            return;
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                    remainingSeconds--;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
                else{
                    progress.setMessage("Estimated time left will be shown from next time you choose the same percentage");
                }

                //Fetch the image from the saved directory
                File externalDir = Environment.getExternalStorageDirectory();
                String pathToTempImage = externalDir.getAbsolutePath() + File.separator
                        + getResources().getString(R.string.app_name) + File.separator + "temp" + ".pierra";
                File img = new File(pathToTempImage);
                BitmapFactory.Options o = new BitmapFactory.Options();

                // The previous bitmap is recycled before the file is decoded again, so every run
                // starts from the unscaled temp image rather than an earlier resized copy.
                bitmap.recycle();
                bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(),o);
                isSquare = false;
                isLandscape = true;

                //Height and Width of input image
                height = bitmap.getHeight() - (bitmap.getHeight() % 10);
                // Both dimensions are rounded down to a multiple of 10, for example 1234 x 987
                // becomes 1230 x 980.
                width = bitmap.getWidth() - (bitmap.getWidth() % 10);

                //If image is in landscape
                if(height > width){
                    isLandscape = false;
                }
                else {
                    isLandscape = true;
                }

                // An image with equal sides counts as landscape here; it is then treated as square
                // further down.
                currentSize = Math.max(height,width);
                // The longer side is set to destSize and the shorter side follows the aspect
                // ratio, again rounded down to a multiple of 10.
                if(currentSize != destSize){
                    if(!isLandscape){
                        // Portrait example: 2000 x 3000 with destSize 1024 gives height 1024 and
                        // width 0.667 * 1024 = 682, rounded to 680.
                        double ratio = (double)width/height;
                        Log.e(TAG,ratio+" "+destSize);
                        height = destSize;
                        double wt = ratio*height;
                        width = (int)wt;
                        width = width - (width % 10);
                        bitmap = Utils.scaleBitmap(bitmap,width,height);
                        currentSize = destSize;
                        Log.e(TAG,currentSize+" "+height+" "+width);
                    }
                    else{
                        // Landscape example: 3000 x 2000 with destSize 1024 gives width 1024 and
                        // height 0.667 * 1024 = 682, rounded to 680.
                        double ratio = (double)height/width;
                        width = destSize;
                        double ht = width*ratio;
                        height = (int)ht;
                        height = height - (height % 10);
                        bitmap = Utils.scaleBitmap(bitmap,width,height);
                        // The scale above used width 1024, while width is rounded here to 1020;
                        // the scale after this block then resizes the bitmap to 1020 x 680.
                        width = width - (width % 10);
                        currentSize = destSize;
                        Log.e(TAG,ratio+" "+destSize);
                        Log.e(TAG,currentSize+" "+height+" "+width);
                    }
                }

               //else it is already of the required size
                bitmap = Utils.scaleBitmap(bitmap,width,height);
                Log.e(TAG,"ht_wt: "+height+" "+width);

                // For non-square images a blank strip equal to the side difference is made and
                // combined with the image to build a currentSize square; its colour is cleared to
                // transparent, but RGB_565 has no alpha channel.
                if(height == width){
                    isSquare = true;
                }
                else{
                    Bitmap blankBitmap;
                    if(height > width){
                        isLandscape = false;
                        // Portrait strip: (height - width) wide and height tall, for example 344 x
                        // 1024 beside a 680 x 1024 image.
                        blankBitmap = Bitmap.createBitmap(height - width,height, Bitmap.Config.RGB_565);
                    }
                    else{
                        // Landscape strip: width wide and (width - height) tall, for example 1020
                        // x 340 for a 1020 x 680 image.
                        blankBitmap = Bitmap.createBitmap(width,width - height, Bitmap.Config.RGB_565);
                    }

                    Canvas canvas = new Canvas(blankBitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    bitmap = Utils.combineImages(bitmap,blankBitmap,currentSize,currentSize,isLandscape);
                }
                // The model input is always currentSize x currentSize, so stylizeImage receives a
                // square bitmap and the width and height order in its feed has no effect.
                bitmap = Utils.scaleBitmap(bitmap,currentSize,currentSize);
                try{
                    // Both buffers come from the native helpers, sized from currentSize; an
                    // OutOfMemoryError at this point ends the request with a dialog before any
                    // worker starts.
                    intValues = initIntegerArray(currentSize);
                    floatValues = initFloatArray(currentSize);
                }
                catch(OutOfMemoryError oome){
                    Log.e(TAG,oome.getMessage()+" OOM");
                    new MaterialDialog.Builder(this)
                            .content(R.string.out_of_memory)
                            .positiveText(R.string.ok)
                            .show();

                    // Returning here leaves the progress dialog unshown and the slider hidden.
                    return true;
                }

                // Styles 0 to 25 are one-hot: every weight is zeroed, then the chosen style gets
                // 1.0.
                if(style<=25){
                    for (int i = 0; i < NUM_STYLES; i++) {
                        styleVals[i] = 0.0f;
                    }
                    styleVals[style] = 1.0f;
                }
                else {
                    //Mixed styles
                    if(style==26){
                        for (int i = 0; i < NUM_STYLES; i++) {
                            styleVals[i] = 0.0f;
                        }
                        // Style 26 mixes three model styles with weights 0.3, 0.3 and 0.4, which
                        // sum to 1.0 as a one-hot vector does.
                        styleVals[20] = 0.3f;
                        styleVals[19] = 0.3f;
                        styleVals[24] = 0.4f;
                    }
                    if(style==27){
                        for (int i = 0; i < NUM_STYLES; i++) {
                            styleVals[i] = 0.0f;
                        }
                        // Style 27 mixes styles 1, 2 and 3 with weights 0.3, 0.2 and 0.5, also
                        // summing to 1.0.
                        styleVals[1] = 0.3f;
                        styleVals[2] = 0.2f;
                        styleVals[3] = 0.5f;
                    }
                }

                // destSize is copied into a final variable so the worker thread's anonymous class
                // can read it.
                final int finalDestSize = destSize;
                // The dialog is shown on the UI thread before the worker starts; the worker's last
                // UI callback dismisses it.
                progress.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The model runs on a mutable copy, so bitmap keeps the padded input that
                        // is cropped below.
                        final Bitmap copyBmp = bitmap.copy(bitmap.getConfig(),true);
                        final Bitmap temp = stylizeImage(copyBmp);
                        Bitmap s = temp;
                        // Both the styled result and the input are cropped back to the unpadded
                        // width x height, so the cached original and the styled image match in
                        // size and alignment for the slider blend.
                        if(!isSquare){
                            if(isLandscape){
                                // Landscape crop starts at row width - height: for 1020 x 680 it
                                // keeps rows 340 to 1019, the part below the padding strip.
                                s = Bitmap.createBitmap(temp,0,width - height,width,height);
                                bitmap = Bitmap.createBitmap(bitmap,0,width - height,width,height);
                            }
                            else{

                                s = Bitmap.createBitmap(temp,0,0,width,height);
                                bitmap = Bitmap.createBitmap(bitmap,0,0,width,height);
                            }
                        }
                        //Write the original bitmap to cache
                        try {
                            // The cropped original is written at full JPEG quality as
                            // original<size>.pierra, which is the file the cache branch reads for
                            // the same size.
                            String cacheDir = externalDir.getAbsolutePath() + File.separator + getResources().getString(R.string.app_name) + "cache";
                            File originalFile = new File(cacheDir + File.separator + "original" + finalDestSize +".pierra");
                            OutputStream outputStream = new FileOutputStream(originalFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            // originalBitmap is copied as ARGB_8888 so it has the same config as
                            // destBitmap for the Mat conversion below.
                            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,false);
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        final File externalDir = Environment.getExternalStorageDirectory();
                        final String dirPath = externalDir.getAbsolutePath() + File.separator + getResources().getString(R.string.app_name);
                        // The styled image is written under cacheName to the cache directory; the
                        // name must match what the cache branch loads as cacheName + ".pierra".
                        boolean writtenToDisk = Utils.writeBitmapToDisk(dirPath,externalDir.getAbsolutePath() + File.separator + getResources().getString(R.string.app_name) + "cache",s,preferences.getBoolean(Preferences.getWatermarkPrefString(),true),cacheName );

                        if(writtenToDisk){
                            Log.e(TAG,cacheName);
                            //Store bitmaps and mats in memory
                            destBitmap = s.copy(Bitmap.Config.ARGB_8888,false);

                            // Only a successful write records the key, so a failed write is
                            // retried on the next request for the same size and style.
                            cachedNames.add(cacheName);
                            runCount++;
                            prefsEditor.putInt(countPref, runCount);
                            // Running average over runs: with a stored 20 s, a new runCount of 3
                            // and this run at 26 s, (20 * 2 + 26) / 3 = 22 s; on the first run the
                            // result is just elapsedSeconds. Integer division truncates.
                            estimatedSeconds = (sharedPrefs.getInt(timePref, 0) * (runCount-1)) + elapsedSeconds;
                            estimatedSeconds = estimatedSeconds / runCount;
                            prefsEditor.putInt(timePref,estimatedSeconds);
                            prefsEditor.apply();
                            Log.e(TAG,estimatedSeconds+" "+runCount);

                            // Fresh Mats are created each successful run, and the cache branch
                            // later writes into these same objects.
                            originalMat = new Mat();
                            workMat = new Mat();
                            styledMat = new Mat();

                            org.opencv.android.Utils.bitmapToMat(originalBitmap,originalMat);
                            org.opencv.android.Utils.bitmapToMat(destBitmap,styledMat);
                            // A mutable copy resets the blend buffer to this run's size.
                            blendedBitmap = originalBitmap.copy(originalBitmap.getConfig(),true);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // UI updates are posted back because this code runs on the
                                    // worker thread.
                                    adapter.setLastPosition();
                                    Picasso.with(getApplicationContext()).load(new File(dirPath, "lastArt" + ".pierra")).memoryPolicy(MemoryPolicy.NO_CACHE).into(mainImage);
                                    noStyleApplied = false;
                                    skbarAdjust.setProgress(100);
                                    skbarAdjust.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        // Runs whether or not the write succeeded, so the spinner always closes
                        // and isProcessing is cleared.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                isProcessing = false;
                            }
                        });

                    }}).start();

                } //if
                else{
                    // Style -1 writes a copy of the current bitmap under the name "random" and
                    // shows lastArt.pierra, without the model and without showing the slider.
                    isProcessing = true;
                    String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + getResources().getString(R.string.app_name);
                    boolean isWaterMark = preferences.getBoolean(Preferences.getWatermarkPrefString(),true);
                    // Both directory arguments are the app directory here, whereas the styled path
                    // passes the separate cache directory as the second one.
                    boolean writtenToDisk = Utils.writeBitmapToDisk(dirPath,dirPath,bitmap.copy(bitmap.getConfig(),true),isWaterMark,"random" );
                    if(writtenToDisk){
                        adapter.setLastPosition();
                        Picasso.with(getApplicationContext()).load(new File(dirPath, "lastArt" + ".pierra")).memoryPolicy(MemoryPolicy.NO_CACHE).into(mainImage);
                        noStyleApplied = false;
                    }
                    isProcessing = false;
                }
            return true;
        }
    // Reached only when the low-memory branch ran; the message still counts as handled.
    return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_filtering, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true below, so the menu event is consumed even for IDs the switch
        // does not list.
        int id = item.getItemId();

        //Download menu option
        switch (id){
            case R.id.action_download:
                // lastArt.pierra only exists once some result has been written, so saving is
                // blocked until then.
                if(!noStyleApplied){
                    saveImage();
                }else
                {
                    TastyToast.makeText(getApplicationContext(),getString(R.string.no_style_applied), TastyToast.LENGTH_SHORT, TastyToast.INFO);
                }
                break;

            case R.id.action_gif:
                if(!noStyleApplied){
                    // PierraApplication.gifInProgress is set before the task starts so a second
                    // GIF cannot be launched while one is running.
                    if(!PierraApplication.gifInProgress){
                        new MaterialDialog.Builder(this)
                                .backgroundColor(getResources().getColor(R.color.colorBackground))
                                .customView(R.layout.dialog_create_gif, true)
                                .positiveColor(getResources().getColor(R.color.textPrimary))
                                .positiveText(R.string.done)
                                .negativeText(R.string.cancel)
                                .negativeColor(getResources().getColor(R.color.textPrimary))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        DiscreteSeekBar sk1,sk2,sk3;
                                        sk1 = (DiscreteSeekBar)dialog.findViewById(R.id.starting_sk);
                                        sk2 = (DiscreteSeekBar)dialog.findViewById(R.id.final_sk);
                                        sk3 = (DiscreteSeekBar)dialog.findViewById(R.id.increment_sk);

                                        int s1 = sk1.getProgress();
                                        int s2 = sk2.getProgress();
                                        int increment = sk3.getProgress();
                                        // The final percentage must be greater than the start,
                                        // otherwise no task starts and the error toast is shown.
                                        if(s2 <= s1){
                                            TastyToast.makeText(getApplicationContext(),getString(R.string.skbar_final_start), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                                        }
                                        else{
                                            PierraApplication.gifInProgress = true;
                                            TastyToast.makeText(getApplicationContext(),"Creating GIF.. You can check the progress in the notification", TastyToast.LENGTH_LONG, TastyToast.INFO);
                                            //Run async Task from here
                                            CreateGIFAsyncTask task = new CreateGIFAsyncTask(ImageFilteringActivity.this.getApplication(),originalMat.clone(),styledMat.clone(),new Mat(),blendedBitmap.copy(blendedBitmap.getConfig(),true),true);
                                            // The task gets deep copies of both Mats and of
                                            // blendedBitmap, so later slider blends on this
                                            // activity cannot change its input; the start, end and
                                            // step values are passed as execute arguments.
                                            task.execute(s1,s2,increment);
                                        }
                                    }
                                })
                                .show();
                    }
                    else
                        TastyToast.makeText(getApplicationContext(),"GIF creation already running. Please wait till its finished", TastyToast.LENGTH_LONG, TastyToast.INFO);
                }
                else {
                    TastyToast.makeText(getApplicationContext(),getString(R.string.no_style_applied), TastyToast.LENGTH_SHORT, TastyToast.INFO);
                }
                break;

            case R.id.action_share:

                // Unlike saveImage, this copy runs on the UI thread, because the share intent
                // needs the new file right away.
                if(!noStyleApplied){
                    //Save the filtered image

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Date currentDate = new Date();
                    // savedFileName is overwritten on each save or share, so it always holds the
                    // most recent name.
                    savedFileName = String.format("pierra-%s.jpg",dateFormat.format(currentDate));
                    final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                            getResources().getString(R.string.app_name);
                    final String fileName = savedFileName;

                    File savedArtImage = new File(dirPath + File.separator + "lastArt" + ".pierra");

                    try {
                        FileInputStream fis = new FileInputStream(savedArtImage);
                        // The scan request only happens when the copy reports success.
                        if(FileUtils.saveBitmapFromInputStream(getApplicationContext(),fis,fileName))
                        {
                            MediaScannerConnection.scanFile(getApplicationContext(),new String[] { dirPath + File.separator + fileName }, new String[] { "image/jpeg" }, null);
                        }
                        File newFile = new File(dirPath + File.separator + fileName);

                        //Share
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // The file URI points at the timestamped copy in the app directory, not at
                        // lastArt.pierra.
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
                        share.setType("image/jpeg");
                        ImageFilteringActivity.this.startActivity(Intent.createChooser(share, "Share using.."));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        TastyToast.makeText(getApplicationContext(),getString(R.string.error), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }
                else {
                    TastyToast.makeText(getApplicationContext(),getString(R.string.no_style_applied), TastyToast.LENGTH_SHORT, TastyToast.INFO);
                }
                break;
        }

        return true;
    }

    //Stylize
    public Bitmap stylizeImage(Bitmap bitmap1) {

        // Converts bitmap1 into normalized RGB floats, runs the model with the current styleVals,
        // writes the output back as opaque pixels on a copy and records the elapsed time. It needs
        // intValues to hold at least width * height ints and floatValues three floats per pixel.
        long t1 = System.currentTimeMillis();
        // Reads all pixels as packed ARGB ints, one per pixel, row by row.
        bitmap1.getPixels(intValues, 0, bitmap1.getWidth(), 0, 0, bitmap1.getWidth(), bitmap1.getHeight());

        // Copy the input data into TensorFlow.
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            // Each channel is scaled to 0..1: 0xFF336699 gives red 0x33 / 255 = 0.2, green 0x66 /
            // 255 = 0.4 and blue 0x99 / 255 = 0.6; alpha is dropped.
            floatValues[i * 3] = ((val >> 16) & 0xFF) / 255.0f;
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF) / 255.0f;
            floatValues[i * 3 + 2] = (val & 0xFF) / 255.0f;
        }

        long t = System.currentTimeMillis();
        // The input tensor shape is 1 x width x height x 3, and the style tensor holds NUM_STYLES
        // weights.
        inferenceInterface.feed(INPUT_NODE, floatValues, 1, bitmap1.getWidth(), bitmap1.getHeight(), 3);
        inferenceInterface.feed(STYLE_NODE, styleVals, NUM_STYLES);
        // The model's output is written back into floatValues, reusing the input buffer, so its
        // length must equal the input's.
        inferenceInterface.run(new String[] {OUTPUT_NODE}, false);
        inferenceInterface.fetch(OUTPUT_NODE, floatValues);
        Log.e(TAG,((System.currentTimeMillis()-t)/1000)+"sec");
        // Pixels are rebuilt with alpha forced to 0xFF; 0.2 * 255 = 51 gives 0x33 again, and a
        // float that does not reach a whole value is truncated down.
        for (int i = 0; i < intValues.length; ++i) {
            intValues[i] =
                    0xFF000000
                            | (((int) (floatValues[i * 3] * 255)) << 16)
                            | (((int) (floatValues[i * 3 + 1] * 255)) << 8)
                            | ((int) (floatValues[i * 3 + 2] * 255));
        }
        // The result goes on a mutable copy, so the bitmap passed in is left unchanged.
        Bitmap bitmap = bitmap1.copy(bitmap1.getConfig(),true);
        bitmap.setPixels(intValues, 0, bitmap1.getWidth(), 0, 0, bitmap1.getWidth(), bitmap1.getHeight());
        long t2 = System.currentTimeMillis();
        // Elapsed time covers conversion, inference and write-back, truncated to whole seconds and
        // increased by 3; for 12500 ms it gives 15.
        elapsedSeconds = ((int)(t2-t1)/1000)+3;
        Log.e(TAG,"Time taken: "+elapsedSeconds+" sec");

        return bitmap;
    }

    /**
     * Native helpers that supply the pixel buffers for a square side of len; they are called from
     * handleMessage after native-lib is loaded in onCreate.
     */
    private native int[] initIntegerArray(int len);
    private native float[] initFloatArray(int len);
}
