/*
 * Collects the loader's components and tuning values into one object. Builder.build fills each
 * missing piece in turn: the display size as maximum image size, an LruDiskCache under the app
 * cache directory, an LruBitmapCache sized from the app memory class, an HttpConnector downloader
 * and default decoding options. The constructor then copies these values and creates two thread
 * factories that keep a reference to the builder and read its priorities each time a thread is
 * made.
 */
package app.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadFactory;

import app.util.ApkChannelReader;

public class ImageLoaderConfiguration {
    public final ImageDownloader downloader;//下载
    public final ThreadFactory taskThreadFactory;
    public final ThreadFactory cachedThreadFactory;
    /**
     * Decoding and display options, typed DiskCache; tasks read scaleType, postProcess and
     * postProcessor from it.
     */
    public final DiskCache decodingOptions;

    public final BitmapCache memoryCache;
    /**
     * Both load tasks cast this to LruDiskCache, so any other Cancelable here makes them throw
     * ClassCastException.
     */
    public final Cancelable diskCache;
    public final int threadPoolSize;
    public final int threadPriority;
    public final int maxImageWidth;
    public final int maxImageHeight;

    public ImageLoaderConfiguration(Builder builder, LoaderThreadFactory loaderThreadFactory) {
        this.memoryCache = builder.memoryCache;
        this.diskCache = builder.diskCache;
        this.downloader = builder.downloader;
        this.decodingOptions = builder.decodingOptions;
        KeyHasher fileNameGenerator = builder.fileNameGenerator;

        this.threadPoolSize = builder.threadPoolSize;
        //读取但不保存
        Builder.getThreadPriority(builder);
        this.threadPriority = builder.cacheTaskPriority;
        //读取但不保存
        Builder.getCachedThreadPriority(builder);

        this.maxImageWidth = builder.width;
        this.maxImageHeight = builder.height;
        // Both factories hold the builder itself, so priorities are looked up at thread creation
        // rather than copied now.
        taskThreadFactory = new LoaderThreadFactory(this, builder);
        cachedThreadFactory = new CachedThreadFactory(this, builder);
    }

    /**
     * Callers set the public fields directly before build(); build() then fills every component
     * still null.
     */
    public static class Builder {
        public Context context;
        public int width;
        public int height;
        public DiskCache decodingOptions;
        public BitmapCache memoryCache;
        public Cancelable diskCache;
        public ImageDownloader downloader;
        public KeyHasher fileNameGenerator;
        public int memoryCacheSize = 0;
        /**
         * 100 * 1024 * 1024 = 104857600 bytes.
         */
        public int diskCacheSize = 100 * 1024 * 1024;
        public int diskCacheFileCount = 100;
        public int threadPoolSize = 3;//线程池大小
        /**
         * Thread.NORM_PRIORITY - 1 = 4, one step below the default priority; the next two fields
         * use the same value.
         */
        public int threadPriority = Thread.NORM_PRIORITY - 1;//taskThreadFactory的线程优先级
        public int cacheTaskPriority = Thread.NORM_PRIORITY - 1;
        public int cachedThreadPriority = Thread.NORM_PRIORITY - 1;//cachedThreadFactory的线程优先级

        public Builder(Context context) {
            this.context = context;
        }

        public static int getThreadPriority(Builder builder) {
            return builder.threadPriority;
        }

        public static int getCachedThreadPriority(Builder builder) {
            return builder.cachedThreadPriority;
        }

        /**
         * build() writes the components it creates back into the builder, so a second call reuses
         * them instead of making new ones.
         */
        public ImageLoaderConfiguration build() {
            // Width and height always come from the display, replacing any values a caller set.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            this.width = dm.widthPixels;
            this.height = dm.heightPixels;
            // The whole default disk cache setup runs only when no disk cache was supplied.
            if (diskCache == null) {
                if (fileNameGenerator == null) {
                    fileNameGenerator = ApkChannelReader.createDefaultFileNameGenerator();
                }
                long cacheMaxSize = diskCacheSize;
                int cacheMaxFileCount = diskCacheFileCount;
                //备用缓存目录，子目录无法创建时使用上级目录
                File reserveBaseDir = ApkChannelReader.getCacheDirectory(context, false);
                File reserveImageDir = new File(reserveBaseDir, "uil-images");
                // Uses the subdirectory if it exists or can be created, otherwise the base
                // directory itself; the same rule picks cacheDir below.
                File reserveCacheDir = !reserveImageDir.exists() && !reserveImageDir.mkdir() ? reserveBaseDir : reserveImageDir;
                LruDiskCache cache;
                // With the defaults (104857600 bytes, 100 files) this branch runs; only when both
                // limits are zero or below is no disk cache made, and a negative value with a
                // positive other limit makes LruDiskCache throw IllegalArgumentException, which is
                // not caught here.
                if (cacheMaxSize > 0L || cacheMaxFileCount > 0) {
                    File baseDir = ApkChannelReader.getCacheDirectory(context, true);
                    File imageDir = new File(baseDir, "uil-images");
                    File cacheDir = !imageDir.exists() && !imageDir.mkdir() ? baseDir : imageDir;
                    try {
                        // The reserve directory is opened only if opening cacheDir throws
                        // IOException.
                        cache = new LruDiskCache(cacheDir, reserveCacheDir, fileNameGenerator, cacheMaxSize, cacheMaxFileCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException from both directories leaves diskCache null.
                        cache = null;
                    }
                } else {
                    cache = null;
                }
                diskCache = cache;
            }
            if (memoryCache == null) {
                int cacheSize = memoryCacheSize;
                if (cacheSize == 0) {
                    //未指定大小时，使用应用可用内存的1/8
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = activityManager.getMemoryClass();
                    // The large-heap flag is checked only on API 11 and later, where
                    // getLargeMemoryClass exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
                        memoryClass = activityManager.getLargeMemoryClass();
                    }
                    // Example: a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8388608 bytes, an
                    // 8 MB cache.
                    cacheSize = memoryClass * 1024 * 1024 / 8;
                }
                memoryCache = new LruBitmapCache(cacheSize);
            }
            if (downloader == null) {
                downloader = new HttpConnector();
            }
            if (decodingOptions == null) {
                decodingOptions = new DiskCache(new DiskCache.Builder(), null);
            }
            return new ImageLoaderConfiguration(this, null);
        }
    }
}
