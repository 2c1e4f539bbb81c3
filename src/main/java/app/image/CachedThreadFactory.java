/*
 * Creates plain threads whose priority is read from the builder's cachedThreadPriority on every
 * newThread call, so later builder changes still apply.
 */
package app.image;

import java.util.concurrent.ThreadFactory;

public class CachedThreadFactory implements ThreadFactory {

    public final ImageLoaderConfiguration.Builder config;

    public CachedThreadFactory(ImageLoaderConfiguration configuration, ImageLoaderConfiguration.Builder config) {
        this.config = config;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setPriority(this.config.cachedThreadPriority);
        return t;
    }
}
