/*
 * Slide-to-match captcha dialog in which a SeekBar drives the piece position in a
 * SwipeCaptchaView, and releasing the bar asks the view to check the match. createContentView also
 * loads imageUrl through the shared ImageLoader: it takes the bitmap from the memory cache
 * synchronously or queues a background load, and the captcha is generated once the bitmap arrives.
 * Results come back through MatchListener, which is attached as the view's matchListener. A failed
 * match resets the view and dismisses the dialog, while the animation listeners in this package
 * reach the dialog through the same listener. Both paths call doLogin on the LoginSelectView
 * behind callback before dismissing.
 */
package app.dialog.captcha;

import app.util.ApkChannelReader;
import app.dialog.BaseDialog;
import app.image.DiskCache;
import app.image.ImageLoader;
import app.image.ImageLoaderConfiguration;
import app.image.ImageLoadingInfo;
import app.image.ImageLoadingListener;
import app.image.ImageSize;
import app.image.LoadAndDisplayTask;
import app.image.LruBitmapCache;
import app.login.view.LoginSelectView;
import app.sdk.diagnostics.TouchTracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.game.widget.swipecaptchaview.SwipeCaptchaView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CaptchaDialog extends BaseDialog {

    /**
     * Declares no methods; both result paths cast it to LoginSelectView.ControllerListener, so a
     * callback of any other type fails with ClassCastException when a match ends.
     */
    public interface MatchCallback {
    }

    /**
     * Handles a failed match; the swipe animation listeners reach the dialog through it.
     */
    public class MatchListener implements SwipeCaptchaView.OnMatchListener {

        public final CaptchaDialog captchaDialog = CaptchaDialog.this;

        public void matchFailed(SwipeCaptchaView swipeCaptchaView) {
            Log.i("CaptchaDialog", "matchFailed() called with: swipeCaptchaView = [" + swipeCaptchaView + "]");
            // Puts the piece back and zeroes the bar so the view and the SeekBar agree, then
            // reports result code 2 to doLogin before closing; with a null callback the dialog
            // only closes.
            swipeCaptchaView.resetCaptcha();
            dragBar.setProgress(0);
            if (callback != null) {
                LoginSelectView loginSelectView = ((LoginSelectView.ControllerListener) callback).loginSelectView;
                loginSelectView.doLogin(loginSelectView.currentClient, 2);
            }
            dismiss();
        }
    }

    public MatchCallback callback;

    public SwipeCaptchaView captchaView;
    public SeekBar dragBar;
    /**
     * Read once in createContentView, so it must be set before the first show(); a null or empty
     * value skips loading and builds the captcha on a null bitmap.
     */
    public String imageUrl;

    public CaptchaDialog(Context context) {
        super(context);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {

        int layoutId = ApkChannelReader.getLayoutId(context, "bdp_dialog_captcha");
        View view = inflater.inflate(layoutId, null);

        captchaView = (SwipeCaptchaView) view.findViewById(ApkChannelReader.getViewId(getContext(), "swipeCaptchaView"));
        dragBar = (SeekBar) view.findViewById(ApkChannelReader.getViewId(getContext(), "dragBar"));

        final TouchTracker touchTracker = new TouchTracker();

        captchaView.setOnMatchListener(new MatchListener());

        dragBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                captchaView.setCurrentSwipeValue(progress);
            }

            // The bar's range is reset to the view's swipe range at the start of each drag, so
            // progress values map one-to-one onto setCurrentSwipeValue.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragBar.setMax(captchaView.getMaxSwipeValue());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("zxt", "onStopTrackingTouch() called with: seekBar = [" + seekBar + "]");
                // The match is checked only when the finger lifts, not while dragging.
                captchaView.matchCaptcha();
            }
        });

        dragBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the SeekBar still receives it
                // after TouchTracker has recorded it.
                touchTracker.onTouch(v, event);
                return false;
            }
        });

        ImageLoader.initialize(getContext());

        ImageLoader imageLoader = ImageLoader.getInstance();
        String uri = imageUrl;
        ImageView imageView = captchaView;
        ImageLoadingListener loadingListener = new ImageLoadingListener() {

            @Override
            public void onLoadingFailed() {}

            @Override
            public void onLoadingCancelled() {}

            @Override
            public void onLoadingStarted() {}

            @Override
            public void onLoadingComplete(Bitmap loadedImage) {
                captchaView.setImageBitmap(loadedImage);
                captchaView.createCaptcha();
            }
        };

        ImageLoaderConfiguration configuration = imageLoader.configuration;
        // Without a configuration there are no size limits, caches or thread-pool settings, so
        // loading stops here with a RuntimeException.
        if (configuration == null) {
            throw new RuntimeException("ImageLoaderConfiguration \u6ca1\u6709\u88ab\u521d\u59cb\u5316");
        }
        if (imageView != null) {
            DiskCache diskCache = configuration.decodingOptions;
            if (uri != null && uri.length() != 0) {
                DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                int width = layoutParams.width;
                // Each dimension falls back in turn to the layout parameter, the ImageView's
                // mMaxWidth or mMaxHeight field, the configured maximum, and then the screen size.
                // A match_parent or wrap_content value (-1 or -2) counts as unset because it is
                // not positive.
                if (width <= 0) {
                    width = imageLoader.getImageViewIntField(imageView, "mMaxWidth");
                }
                if (width <= 0) {
                    width = imageLoader.configuration.maxImageWidth;
                }
                if (width <= 0) {
                    width = displayMetrics.widthPixels;
                }
                int height = layoutParams.height;
                if (height <= 0) {
                    height = imageLoader.getImageViewIntField(imageView, "mMaxHeight");
                }
                if (height <= 0) {
                    height = imageLoader.configuration.maxImageHeight;
                }
                int targetHeight = height <= 0 ? displayMetrics.heightPixels : height;
                ImageSize targetSize = new ImageSize(width, targetHeight);
                // The key joins the uri, the target size and the decoding options, and it is
                // stored in viewUrls under the view's hashCode, so a later request for the same
                // view replaces the entry.
                String cacheKey = ApkChannelReader.createMemoryCacheKey(uri, targetSize, diskCache);
                imageLoader.viewUrls.put(imageView.hashCode(), cacheKey);
                Bitmap bitmap = ((LruBitmapCache) imageLoader.configuration.memoryCache).get(cacheKey);
                // A recycled bitmap counts as a cache miss, since it can no longer be drawn.
                if (bitmap != null && !bitmap.isRecycled()) {
                    loadingListener.onLoadingStarted();
                    imageView.setImageBitmap(bitmap);
                    // On a cache hit the listener runs synchronously, so captchaView.createCaptcha() is
                    // called before createContentView returns.
                    loadingListener.onLoadingComplete(bitmap);
                } else {
                    loadingListener.onLoadingStarted();
                    ExecutorService taskExecutor = imageLoader.taskExecutor;
                    // Both pools are created on first need and rebuilt if shut down. Each has
                    // threadPoolSize fixed threads and an unbounded queue, so extra tasks wait
                    // instead of being rejected.
                    if (taskExecutor == null || taskExecutor.isShutdown()) {
                        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                        ImageLoaderConfiguration config = imageLoader.configuration;
                        int poolSize = config.threadPoolSize;
                        ThreadFactory threadFactory = config.taskThreadFactory;
                        imageLoader.taskExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue, threadFactory);
                    }
                    ExecutorService taskDistributor = imageLoader.taskExecutorForCachedImages;
                    if (taskDistributor == null || taskDistributor.isShutdown()) {
                        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                        ImageLoaderConfiguration config = imageLoader.configuration;
                        int poolSize = config.threadPoolSize;
                        ThreadFactory threadFactory = config.cachedThreadFactory;
                        imageLoader.taskExecutorForCachedImages = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue, threadFactory);
                    }
                    // one lock per uri so the same image is not loaded twice at once
                    ReentrantLock lock = imageLoader.uriLocks.get(uri);
                    // The first request for a uri creates its lock, and later requests for it
                    // reuse that lock.
                    if (lock == null) {
                        lock = new ReentrantLock();
                        imageLoader.uriLocks.put(uri, lock);
                    }
                    ImageLoadingInfo loadingInfo = new ImageLoadingInfo(uri, imageView, targetSize, diskCache, loadingListener, lock);
                    ImageLoaderConfiguration config = imageLoader.configuration;
                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one, such as the main thread.
                    Handler handler = new Handler();
                    ExecutorService executor = imageLoader.taskExecutor;
                    LoadAndDisplayTask task = new LoadAndDisplayTask(config, loadingInfo, handler, executor);
                    // The task runs on taskExecutorForCachedImages and is given taskExecutor
                    // together with the per-uri lock inside loadingInfo.
                    imageLoader.taskExecutorForCachedImages.submit(task);
                }
            } else {
                // For an empty uri the view's key is cleared and completion is reported with a
                // null bitmap, so captchaView.createCaptcha() still runs.
                imageLoader.viewUrls.remove(Integer.valueOf(imageView.hashCode()));
                loadingListener.onLoadingStarted();
                imageView.setImageBitmap(null);
                loadingListener.onLoadingComplete(null);
            }
        }

        return view;
    }

}
