package app.image;

import java.nio.charset.Charset;

/**
 * Constants of the disk cache files.
 */
public final class CacheUtils {
    /** Encoding of the disk cache journal, the only one LineReader reads. */
    public static final Charset CHARSET = Charset.forName("US-ASCII");
}
