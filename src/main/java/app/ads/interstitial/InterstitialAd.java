/*
 * Downloads interstitial ad images and shows one in a full-screen dialog. load blocks its caller
 * while a thread pool fetches each item's missing image, or its backup image when the image URL is
 * empty, then sets loaded and reports ready or a failure code. show uses up loaded, lists the
 * image files in the cache directory or else the backup directory, and hands the first to
 * showImage. showImage rotates through that list with imageIndex, picks the matching click link
 * into urlIndex and opens the dialog whose listeners handle click and close. Callbacks go to the
 * listener field of the InterstitialAdManager held in listener.
 */
package app.ads.interstitial;

import app.ads.InterstitialAdManager;
import app.model.ConfigData;
import app.util.ApkChannelReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.game.unisdk.R;
import com.baidu.game.unisdk.UniSDK;
import com.gameanalytics.sdk.GameAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InterstitialAd {

    /**
     * Must be set before load or show: load checks the network and shows toasts through it, show
     * returns at once while it is null, and showImage inflates the dialog from it.
     */
    public Activity activity;
    public View dialogView;

    /**
     * load returns without a callback when this is null or has no items; the order of dataItems
     * also fixes the order of urls.
     */
    public ConfigData adConfig;
    /**
     * Click links in dataItems order, null entries included; urlIndex is an item index into it.
     */
    public List<String> urls;
    public int urlIndex;
    /**
     * Set by load once downloads end and cleared by the next show, so each load allows one show.
     */
    public boolean loaded = false;
    public static boolean cached = false;
    public String currentUrl;
    /**
     * Directory for images downloaded from imageUrl, each named by the text after the URL's last
     * '/'; externalCacheDir plays the same part for backupUrl.
     */
    public String cacheDir;
    public String imagePath;

    public String externalCacheDir;
    public String currentFallbackUrl;
    public String fallbackImagePath;
    public AlertDialog dialog;
    public ImageView imageView;
    public ImageView closeButton;

    /**
     * Both rebuilt by each show; showImage uses imagePaths when it is non-empty, else
     * fallbackPaths.
     */
    public List<String> imagePaths;
    public List<String> fallbackPaths;

    public int imageIndex=0;

    /**
     * An empty type. Wherever listener is used it is cast to InterstitialAdManager, so the
     * object assigned must be one (the manager assigns itself).
     */
    public static interface InterstitialListenerSource {

    }

    public InterstitialListenerSource listener;


    /**
     * A null or empty config returns after the analytics event but before any callback, so the
     * manager hears nothing in that case.
     */
    public void load() {
        GameAnalytics.addDesignEvent("BDUniInterstitialLoad");

        if (adConfig == null || adConfig.dataItems.size()==0){
            return;
        }

        //网络判断
        if (ApkChannelReader.isNetworkAvailable(activity)){

            //建立下载线程池
            ExecutorService pool= Executors.newFixedThreadPool(adConfig.dataItems.size());

            //Model的解析
            urls = new ArrayList<>();

            for (int i = 0; i < adConfig.dataItems.size(); i++) {
                urls.add(adConfig.dataItems.get(i).clickUrl);
                // imagePath and fallbackImagePath keep only the last item's path. show and
                // hasCachedFile test those paths.
                currentUrl = adConfig.dataItems.get(i).imageUrl;
                currentFallbackUrl = adConfig.dataItems.get(i).backupUrl;

                // An empty imageUrl switches the item to its backupUrl and externalCacheDir; a
                // failed imageUrl download does not. Example: an imageUrl ending in ads/b.png
                // becomes cacheDir/b.png, and any query text after the name stays in the file
                // name.
                if (!TextUtils.isEmpty(currentUrl)){
                    int startPos = currentUrl.lastIndexOf("/") + 1;
                    int endPos = currentUrl.length();
                    String filename = currentUrl.substring(startPos,endPos);
                    imagePath = cacheDir + File.separator + filename;
                    // An existing file of that name counts as cached and is not fetched again,
                    // whatever its content.
                    if (!new File(imagePath).exists()){

                        Thread thread= ApkChannelReader.createDownloadThread(currentUrl,imagePath,null);
                        pool.execute(thread);

                    }
                }else {
                    int startPos = currentFallbackUrl.lastIndexOf("/") + 1;
                    int endPos = currentFallbackUrl.length();
                    String filename = currentFallbackUrl.substring(startPos,endPos);

                    fallbackImagePath = externalCacheDir + File.separator + filename;

                    if (!new File(fallbackImagePath).exists()){
                        Thread thread= ApkChannelReader.createDownloadThread(currentFallbackUrl,fallbackImagePath,null);

                        pool.execute(thread);
                    }
                }

            }

            // shutdown lets queued downloads run on but accepts no new ones, which is what allows
            // isTerminated to become true.
            pool.shutdown();

            // Polls every 300 ms; an interrupt is only logged and the wait goes on, so load
            // returns only after all downloads end.
            while (true) {
                if (pool.isTerminated()) {

                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.i("Down","Over");

            // loaded is set once the downloads end, whether or not they succeeded. Ready goes out
            // when a file is cached, 1101 otherwise.
            loaded = true;
            if (listener != null && hasCachedFile()){
                if (((InterstitialAdManager)listener).listener != null){
                    ((InterstitialAdManager)listener).listener.onInterstitialAdReady();
                }
            }else if (listener != null){
                if (((InterstitialAdManager)listener).listener != null){
                    ((InterstitialAdManager)listener).listener.onInterstitialAdLoadFailed(1101);
                }
            }


        }else {
            if (listener != null){
                if (((InterstitialAdManager)listener).listener != null){
                    ((InterstitialAdManager)listener).listener.onInterstitialAdLoadFailed(1102);
                }
            }
            Toast.makeText(activity,"网络无法连接，请重试",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Requires a prior load: loaded is cleared before the directory check, so even a return there
     * uses up the load.
     */
    public void show() {
        if (activity == null){
            return;
        }


        GameAnalytics.addDesignEvent("BDUniInterstitialShow");
        if (loaded){
            loaded = false;
        }else{
            Toast.makeText(activity,"load失败，请重试",Toast.LENGTH_SHORT).show();
            if (listener != null){
                if (((InterstitialAdManager)listener).listener != null){
                    ((InterstitialAdManager)listener).listener.onInterstitialAdShowFailed(1201);
                }
            }
            return;
        }

        // Stops when either directory is unset.
        if (TextUtils.isEmpty(cacheDir) || TextUtils.isEmpty(externalCacheDir)) return;

        File cacheDirFile = new File(cacheDir);
        File externalCacheDirFile = new File(externalCacheDir);
        File cacheFile = imagePath == null ? null : new File(imagePath);
        imagePaths = new ArrayList<>();
        fallbackPaths = new ArrayList<>();

        //判断缓存文件
        if (cacheFile != null && cacheFile.exists() ){
            // This branch is chosen by the last item's image file, but the listing takes every
            // .jpg, .jpeg or .png file in cacheDir, not only this config's images; the test is
            // case-sensitive and listFiles has no fixed order, so which file comes first can vary.
            if (cacheDirFile.isDirectory()){
                File[] files = cacheDirFile.listFiles();
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png")){
                        imagePaths.add(filePath);
                    }
                }
            }
            if (imagePaths.size() > 0){
                showImage(imagePaths.get(0));
            }

        }else if (fallbackImagePath != null && new File(fallbackImagePath).exists()){

            if (externalCacheDirFile.exists() &&externalCacheDirFile.isDirectory()){
                File[] files = externalCacheDirFile.listFiles();
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")  || filePath.endsWith(".png")){
                        fallbackPaths.add(filePath);
                    }
                }
            }
            if (fallbackPaths.size() > 0){
                showImage(fallbackPaths.get(0));
            }
        }

        if (imagePaths.size() == 0){
            if (fallbackPaths.size() == 0){
                return;
            }
        }

    }

    /**
     * Tests the image path first, then the backup path, and stores the answer in the static cached
     * as well as returning it.
     */
    public boolean hasCachedFile() {
        if (imagePath != null && new File(imagePath).exists()){
            cached = true;
        }else if (fallbackImagePath != null && new File(fallbackImagePath).exists()){
            cached = true;
        }else{
            cached = false;
        }

        return cached;
    }

    /**
     * Whenever imagePaths or fallbackPaths is non-empty, the bitmap decoded from the argument is
     * replaced by the one at the advanced imageIndex, which persists between shows. Example with
     * three images and imageIndex 0: it becomes 1 and the second image shows; later shows give 2,
     * then 3 wraps to 0.
     */
    public final void showImage(String imagePath) {

        dialogView = LayoutInflater.from(activity).inflate(R.layout.activity_intersitital,null);
        imageView = dialogView.findViewById(R.id.bdinterstital_image_Show);
        closeButton = dialogView.findViewById(R.id.Btn_Close_Show);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        imageView.setImageBitmap(bitmap);

        if (imagePaths.size()>0){
            imageIndex++;
            if (imageIndex > 0){

                imageIndex= imageIndex >= imagePaths.size()?0:imageIndex;
                imagePaths.lastIndexOf(imageIndex);

                Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePaths.get(imageIndex));
                imageView.setImageBitmap(tmpBitmap);
            }

        }else if (fallbackPaths.size()>0){
            imageIndex ++;
            if (imageIndex > 0){

                imageIndex= imageIndex >= fallbackPaths.size()?0:imageIndex;

                fallbackPaths.lastIndexOf(imageIndex);

                Bitmap tmpBitmap = BitmapFactory.decodeFile(fallbackPaths.get(imageIndex));
                imageView.setImageBitmap(tmpBitmap);
            }
        }

        // The link is the click URL of the item whose image file is shown, else the first.
        String shown = new File(imagePaths.size() > 0 ? imagePaths.get(imageIndex) : fallbackPaths.get(imageIndex)).getName();
        urlIndex = 0;
        // The loop does not stop at a match, so if two items share a file name the later one's
        // link is used.
        for (int i = 0; i < adConfig.dataItems.size(); i++) {
            AdItem item = adConfig.dataItems.get(i);
            String url = TextUtils.isEmpty(item.imageUrl) ? item.backupUrl : item.imageUrl;
            if (url != null && url.substring(url.lastIndexOf("/") + 1).equals(shown)) urlIndex = i;
        }

        dialog = new AlertDialog.Builder(activity,R.style.dialog).create();
        dialog.show();

        // Opened goes out before ShowSucceeded; the UniSDK calls below run only when a manager is
        // attached.
        if (listener != null){
            if (((InterstitialAdManager)listener).listener != null){
                ((InterstitialAdManager)listener).listener.onInterstitialAdOpened();
            }
        }

        if (listener != null){
            if (((InterstitialAdManager)listener).listener != null){
                ((InterstitialAdManager)listener).listener.onInterstitialAdShowSucceeded();
            }


            UniSDK.isAdStrategyShow();
            UniSDK.onInterstitialDispalyCountAdd();
        }
        GameAnalytics.addDesignEvent("BDUniInterstitialShowSuccess");

        Window window = dialog.getWindow();
        // Back presses no longer close the dialog; dismissal is left to InterstitialCloseListener.
        dialog.setCancelable(false);

        // The view is installed after show because AlertDialog builds its own layout when first
        // shown, which would replace content set earlier; MATCH_PARENT then makes it fill the
        // screen.
        window.setContentView(dialogView);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        //设置图片点击事件监听
        imageView.setOnClickListener(new InterstitialClickListener(this));
        closeButton.setOnClickListener(new InterstitialCloseListener(this));

    }
}
