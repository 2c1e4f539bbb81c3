/*
 * Creates plain threads whose priority is read from the builder's threadPriority on every
 * newThread call, so later builder changes still apply.
 */
package app.image;

import java.util.concurrent.ThreadFactory;

public class LoaderThreadFactory implements ThreadFactory {

    public final ImageLoaderConfiguration.Builder config;

    public LoaderThreadFactory(ImageLoaderConfiguration configuration, ImageLoaderConfiguration.Builder config) {
        this.config = config;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setPriority(this.config.threadPriority);
        return t;
    }
}
