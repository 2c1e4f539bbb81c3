/*
 * Keeps the map entries, the byte total size and the set editing in step with the files on disk;
 * get, edit, commit and abort all lock the cache instance. open() rebuilds entries by checking
 * each journal key's files on disk, then trims. edit() reserves a key, and the Editor must end
 * with commit() or abort(); until then the key stays reserved and edit() keeps returning null.
 * get() only reorders the map, and the new order reaches the journal at the next write.
 */
package app.image;

import android.net.Uri;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The disk cache behind LruDiskCache. Each key keeps valueCount files in the directory, named
 * key.0, key.1 and so on (a key that is a local uri, not a hashed name, is %-encoded). An edit
 * writes key.N.tmp files, which commit() renames, so a value is seen only once it is complete.
 * The journal file lists the committed keys, least recently used first, under a header line with
 * appVersion and valueCount; it is written whole after each commit or eviction, so reads since the
 * last write only change the order kept in memory.
 */
public class DiskLruCache {

    private final File directory;
    private final File journalFile;
    private final String header;
    private final int valueCount;
    private final long maxSize;
    private final int maxFileCount;
    private long size;

    /** Committed keys and the bytes their files take, in access order: the eldest comes first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
    /** Keys with an open Editor. */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount) {
        this.directory = directory;
        this.journalFile = new File(directory, "journal");
        // The header ties the journal to appVersion and valueCount. A change to either means the
        // old journal's keys are not read back, e.g. "DiskLruCache 2 1" no longer matches at
        // version 3.
        this.header = "DiskLruCache " + appVersion + " " + valueCount;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.maxFileCount = maxFileCount;
    }

    /**
     * Reads the journal back. A journal with another header, or none, starts an empty cache.
     * Files of edits that never ended are deleted, and the limits are applied again.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount)
            throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize, maxFileCount);
        if (cache.journalFile.exists()) {
            LineReader reader = new LineReader(new FileInputStream(cache.journalFile), CacheUtils.CHARSET);
            try {
                if (cache.header.equals(reader.readLine())) {
                    // The loop has no exit of its own: reading past the last line throws
                    // EOFException, which is caught below. A listed key whose files are missing,
                    // with length -1, is skipped.
                    while (true) {
                        String key = reader.readLine();
                        long length = cache.length(key);
                        if (length >= 0) {
                            cache.entries.put(key, length);
                            cache.size += length;
                        }
                    }
                }
            } catch (EOFException end) {
                // The journal ends with its last complete line.
            } finally {
                reader.close();
            }
        }
        // Leftover .tmp files come from edits that never committed, and a half-written journal.tmp
        // ends the same way, so it is removed too.
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }
        cache.trimAndWriteJournal();
        return cache;
    }

    private File file(String key, int index) {
        // The key is encoded before the index is added, so key "a/b" maps to a%2Fb.0 and its edit
        // file to a%2Fb.0.tmp, both in the same directory.
        return new File(directory, Uri.encode(key) + "." + index);
    }

    /** Where an edit writes file index of key until commit() renames it. */
    private File tmpFile(String key, int index) {
        return new File(file(key, index).getPath() + ".tmp");
    }

    /** The bytes the files of key take, or -1 when one of them is missing. */
    private long length(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = file(key, i);
            if (!file.isFile()) {
                return -1;
            }
            length += file.length();
        }
        return length;
    }

    /** Null when key has no committed value; otherwise key becomes the most recently used. */
    public synchronized Snapshot get(String key) throws IOException {
        // Using get rather than containsKey is what moves the key to the recent end of the
        // access-ordered map.
        if (entries.get(key) == null) {
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = file(key, i);
        }
        return new Snapshot(files);
    }

    /**
     * Null while another edit of key is open. LruDiskCache passes -1 as sequence, and no other
     * value is used: any committed value may be replaced.
     */
    public synchronized Editor edit(String key, long sequence) {
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /** Drops the least recently used entries while the cache is over a limit, then writes the journal. */
    private synchronized void trimAndWriteJournal() throws IOException {
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        // Runs while either limit is exceeded, bytes over maxSize or key count times valueCount
        // over maxFileCount. For example, maxFileCount 100 with valueCount 2 keeps at most 50
        // keys.
        while (eldest.hasNext() && (size > maxSize || (long) entries.size() * valueCount > maxFileCount)) {
            Map.Entry<String, Long> entry = eldest.next();
            for (int i = 0; i < valueCount; i++) {
                file(entry.getKey(), i).delete();
            }
            size -= entry.getValue();
            eldest.remove();
        }
        // Writing to journal.tmp and then renaming means an interrupted write leaves the previous
        // complete journal in place.
        File tmp = new File(directory, "journal.tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), CacheUtils.CHARSET));
        try {
            writer.write(header + "\n");
            for (String key : entries.keySet()) {
                writer.write(key + "\n");
            }
        } finally {
            writer.close();
        }
        if (!tmp.renameTo(journalFile)) {
            throw new IOException("cannot write " + journalFile);
        }
    }

    /** The files of one committed value. Nothing is held open, so close() has nothing to release. */
    public static final class Snapshot {
        public final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        public void close() {
        }
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            // Writes go to the .tmp file, not the live one, so files returned by get() keep the
            // old value until commit renames over them.
            return new FileOutputStream(tmpFile(key, index));
        }

        /**
         * Makes the written files the value of key, the most recently used one. A file that was
         * not written keeps its earlier value; a new key without all of its files is dropped.
         */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                try {
                    for (int i = 0; i < valueCount; i++) {
                        File tmp = tmpFile(key, i);
                        if (tmp.exists() && !tmp.renameTo(file(key, i))) {
                            throw new IOException("cannot commit " + tmp);
                        }
                    }
                } finally {
                    // The key is released in finally, so even a failed rename lets a later edit()
                    // succeed. The exception then skips the bookkeeping below.
                    editing.remove(key);
                }
                // The old byte count is subtracted before the files are measured again, so size
                // reflects the new lengths. Removing and then putting also makes the key the most
                // recent.
                Long old = entries.remove(key);
                if (old != null) {
                    size -= old;
                }
                long length = length(key);
                if (length >= 0) {
                    entries.put(key, length);
                    size += length;
                }
                // The trim may evict entries, including this key if it alone exceeds maxSize. The
                // journal is rewritten either way.
                trimAndWriteJournal();
            }
        }

        public void abort() {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    // Only .tmp files are deleted, so a committed value stays readable after an
                    // abort.
                    tmpFile(key, i).delete();
                }
                editing.remove(key);
            }
        }
    }
}
