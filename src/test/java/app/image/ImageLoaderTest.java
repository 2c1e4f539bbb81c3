/*
 * Exercises the image loader's task pipeline and its disk cache under Robolectric. The first test
 * builds one ImageLoadingInfo for a file served by PlatformServer, then runs LoadAndDisplayTask
 * and BitmapDisplayTask while changing loader.viewUrls, the map from a view's hash code to the
 * cache key that view now expects. A task whose view expects another key is cancelled, while one
 * that matches downloads once, caches the file on disk and shows the bitmap. Events records each
 * task's outcome in order and server.files records each download. The second test drives
 * LruDiskCache and its journal directly, reopening the same directory to check what survives.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import app.ads.InitTest;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the loading events in order. */
    static class Events extends EmptyCallback {
        /**
         * Only complete and cancelled are recorded; tests wait on the list's size to know a task
         * has ended.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onLoadingComplete(Bitmap bitmap) {
            events.add("complete");
        }

        @Override
        public void onLoadingCancelled() {
            events.add("cancelled");
        }
    }

    @After
    public void tearDown() {
        // The loader outlives the test, its cache directory does not.
        ImageLoader.instance = null;
    }

    @Test
    public void tasksLoadOnceAndDropViewsBoundSinceToAnotherImage() throws Exception {
        PlatformServer server = PlatformServer.start();
        // One worker runs the submitted tasks one after another and is also handed to each task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            ImageLoader.initialize(context);
            ImageLoader loader = ImageLoader.getInstance();
            ImageLoaderConfiguration config = loader.configuration;
            ImageView view = new ImageView(context);
            Events events = new Events();
            String uri = server.url() + "/files/a.png";
            // 4x4 is the size the image is decoded to; each info gets its own lock.
            ImageLoadingInfo info = new ImageLoadingInfo(uri, view, new ImageSize(4, 4), config.decodingOptions, events, new ReentrantLock());
            // The key names uri, target size and scale type: the same image at another size is another entry.
            assertEquals(uri + "_4x4_IN_SAMPLE_POWER_OF_2", info.memoryCacheKey);
            Handler main = new Handler(Looper.getMainLooper());

            // The view now waits for another key: the task is cancelled before any download.
            loader.viewUrls.put(view.hashCode(), "other");
            // Run on the test thread; the main looper is then idled so anything the task posted
            // there has run before the check.
            new LoadAndDisplayTask(config, info, main, executor).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("cancelled"), events.events);
            assertTrue(server.files.isEmpty());

            // Bound to this key: downloaded once into the disk cache, decoded to the target size, shown.
            loader.viewUrls.put(view.hashCode(), info.memoryCacheKey);
            executor.submit(new LoadAndDisplayTask(config, info, main, executor));
            InitTest.await(() -> events.events.size() == 2);
            assertEquals("complete", events.events.get(1));
            // The 4x4 target size gives a bitmap 4 pixels wide.
            assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // Again: read from the disk cache, no second download.
            loader.viewUrls.put(view.hashCode(), info.memoryCacheKey);
            executor.submit(new LoadAndDisplayTask(config, info, main, executor));
            InitTest.await(() -> events.events.size() == 3);
            assertEquals(List.of("a.png"), server.files);
            // After a restart (a new loader over the same folder) it is still found on disk.
            ImageLoader.instance = null;
            ImageLoader.initialize(context);
            loader = ImageLoader.getInstance();
            loader.viewUrls.put(view.hashCode(), info.memoryCacheKey);
            executor.submit(new LoadAndDisplayTask(loader.configuration, info, main, executor));
            InitTest.await(() -> events.events.size() == 4);
            assertEquals("complete", events.events.get(3));
            assertEquals(List.of("a.png"), server.files);

            // A bitmap ready for a view rebound meanwhile is not shown.
            view.setImageDrawable(null);
            loader.viewUrls.put(view.hashCode(), "other");
            // The display task checks viewUrls just before showing the bitmap; the key differs, so
            // the view stays empty and the callback gets cancelled.
            new BitmapDisplayTask(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), info).run();
            assertNull(view.getDrawable());
            assertEquals("cancelled", events.events.get(4));

            // A local file loads as well, also when loading was paused as each of its tasks started.
            File local = new File(context.getFilesDir(), "local.png");
            try (OutputStream out = new FileOutputStream(local)) {
                Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // FILE.wrap turns the local path into a file-scheme URI, so the same tasks read it
            // without the server.
            ImageLoadingInfo localInfo = new ImageLoadingInfo(ImageDownloader.Scheme.FILE.wrap(local.getPath()), view,
                    new ImageSize(6, 6), config.decodingOptions, events, new ReentrantLock());
            loader.viewUrls.put(view.hashCode(), localInfo.memoryCacheKey);
            // Each paused task adds one event, bringing the list to six and then seven, and both
            // are complete.
            runPaused(loader, new LoadAndDisplayTask(loader.configuration, localInfo, main, executor));
            InitTest.await(() -> events.events.size() == 6);
            loader.viewUrls.put(view.hashCode(), localInfo.memoryCacheKey);
            // LoadFromUriTask takes no executor but waits on the pause all the same.
            runPaused(loader, new LoadFromUriTask(loader.configuration, localInfo, main));
            InitTest.await(() -> events.events.size() == 7);
            assertEquals(List.of("complete", "complete"), events.events.subList(5, 7));
            // The 6x6 local image has replaced the earlier 4x4 bitmap.
            assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        } finally {
            executor.shutdown();
            server.stop();
        }
    }

    /** Starts the task on its own thread while loading is paused, sees it wait, then resumes loading. */
    private static void runPaused(ImageLoader loader, Runnable task) {
        // paused is both the flag and the monitor the task waits on, so it is set before the
        // thread starts.
        loader.paused.set(true);
        Thread thread = new Thread(task);
        thread.start();
        // Polls until the thread blocks or ends; it must still be alive, which shows it waited
        // rather than finished.
        InitTest.await(() -> thread.getState() == Thread.State.WAITING || !thread.isAlive());
        assertTrue(thread.isAlive());
        // Clearing and notifying under the monitor's lock means the task cannot miss the wake-up
        // between checking the flag and waiting.
        synchronized (loader.paused) {
            loader.paused.set(false);
            loader.paused.notifyAll();
        }
    }

    private static String read(File file) throws Exception {
        // A null file, meaning no entry, maps to null so the asserts can compare it directly.
        return file == null ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void diskCacheKeepsCommittedEntriesWithinItsLimits() throws Exception {
        File dir = new File(context.getCacheDir(), "disk-test");
        // Limits of 0 bytes and 2 files; in this test only the file count causes an eviction.
        LruDiskCache cache = new LruDiskCache(dir, null, new KeyHasher(), 0, 2);
        assertTrue(cache.save("a", new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)), null));
        assertTrue(cache.save("b", new ByteArrayInputStream("b".getBytes(StandardCharsets.US_ASCII)), null));
        // An edit the process never finished: not seen, and no second edit of that key meanwhile.
        DiskLruCache.Editor unfinished = cache.journalCache.edit("pending", -1);
        // The stream is closed but the editor is neither committed nor aborted, so the entry stays
        // in progress.
        OutputStream out = unfinished.newOutputStream(0);
        out.write(1);
        out.close();
        assertNull(cache.getFile("pending"));
        assertNull(cache.journalCache.edit("pending", -1));

        // Restarted: the committed entries are read back, the unfinished one is gone.
        LruDiskCache reopened = new LruDiskCache(dir, null, new KeyHasher(), 0, 2);
        assertEquals("abc", read(reopened.getFile("a")));
        assertNull(reopened.getFile("pending"));
        // Only one file per committed entry and the journal are on disk, with nothing for pending.
        assertEquals(List.of("a.0", "b.0", "journal"), List.of(dir.list()).stream().sorted().toList());
        // Over two files: b, the least recently used, goes.
        assertTrue(reopened.save("c", new ByteArrayInputStream("c".getBytes(StandardCharsets.US_ASCII)), null));
        // a was read after reopening, so b is the least recently used of the two.
        assertNull(reopened.getFile("b"));
        assertEquals("abc", read(reopened.getFile("a")));
        // Over four bytes: the eldest go until it fits, so the new entry stays alone.
        LruDiskCache small = new LruDiskCache(dir, null, new KeyHasher(), 4, 10);
        assertEquals("c", read(small.getFile("c")));
        assertTrue(small.save("d", new ByteArrayInputStream("dddd".getBytes(StandardCharsets.US_ASCII)), null));
        // a (3 bytes) and c (1) plus d (4) make 8 bytes; evicting eldest first removes a, then c,
        // leaving d alone at 4.
        assertEquals(List.of("d.0", "journal"), List.of(dir.list()).stream().sorted().toList());
    }
}
