/*
 * Holds the process-wide loader state: a lazily created singleton, its configuration, a map from
 * view hash codes to requested keys, per-URI locks and a pause flag that load tasks wait on.
 * initialize builds a configuration with a disk cache under external storage, falling back to
 * builder defaults when that cache cannot open, then hands it to init, which keeps only the first
 * configuration it receives. Load tasks read viewUrls through getUriForView to decide whether a
 * view still wants their image.
 */
package app.image;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    public static volatile ImageLoader instance = null;
    public ExecutorService taskExecutor;//线程池
    public ExecutorService taskExecutorForCachedImages;//另外一个线程池
    public ImageLoaderConfiguration configuration;
    public final ImageLoadingListener defaultListener = new EmptyCallback();
    /**
     * Keyed by ImageView.hashCode(); both load tasks compare the stored value with their memory
     * cache key to detect a reused view.
     */
    public final Map<Integer, String> viewUrls = new ConcurrentHashMap<Integer, String>();
    public final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();
    /**
     * Tasks block in wait() on this same object while it is true, so whoever clears it must call
     * notify on this object to wake them.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first non-null configuration is kept; later calls return without changing anything.
     */
    public synchronized void init(ImageLoaderConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("ImageLoaderConfiguration 不能为空");
        }
        if (this.configuration == null) {
            this.configuration = configuration;
        }
    }

    /**
     * Returns 0 when the field is missing, is not an Integer (the cast throws and is caught), or
     * is not in 1..Integer.MAX_VALUE-1; for example a stored Integer.MAX_VALUE gives 0.
     */
    public final int getImageViewIntField(Object imageView, String fieldName) {
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(imageView);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                return fieldValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null for a view never registered, which makes the tasks' equals check fail and count
     * as reuse.
     */
    public String getUriForView(ImageView imageView) {
        return viewUrls.get(imageView.hashCode());
    }

    public static void initialize(Context context) {
        File sdcard = Environment.getExternalStorageDirectory();
        File cacheDir = new File(sdcard, "imagecache");
        ensureDirectory(cacheDir);
        File imageDir = new File(cacheDir, "uil-images");
        ensureDirectory(imageDir);

        ImageLoaderConfiguration config;
        try {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            // Size limit 100 * 1024 * 1024 = 104857600 bytes; a file count of 0 becomes unlimited
            // inside LruDiskCache, and a null reserve directory means no second directory is
            // tried.
            LruDiskCache diskCache = new LruDiskCache(imageDir, null, new KeyHasher(), 100 * 1024 * 1024, 0);
            builder.diskCache = diskCache;
            config = builder.build();
        } catch (IOException e) {
            // With no disk cache set, build() creates its own default one.
            config = new ImageLoaderConfiguration.Builder(context).build();
            e.printStackTrace();
        }

        ImageLoader.getInstance().init(config);
    }

    /**
     * A plain file at the path is deleted so a directory can be made in its place; mkdirs results
     * are not checked.
     */
    public static void ensureDirectory(File file) {
        if (!file.exists()) {
            file.mkdirs();
        } else if (file.isFile()) {
            file.delete();
            file.mkdirs();
        }
    }
}
