/*
 * Reads text lines from an InputStream through an 8192-byte buffer, returning each line without
 * its '\n' or a '\r' just before it. readLine refills the buffer on demand through fillBuffer.
 * Both readLine and close lock on the stream, and after close readLine throws IOException.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class LineReader implements Closeable {

    public final InputStream in;

    public final Charset charset;

    /**
     * Null once closed, which is how readLine detects use after close.
     */
    public byte[] buffer;

    /**
     * Unread bytes are buffer[pos, end); pos >= end means a refill is needed.
     */
    public int pos;

    public int end;

    public LineReader(InputStream in, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (!charset.equals(CacheUtils.CHARSET)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.in = in;
        this.charset = charset;
        this.buffer = new byte[8192];
    }

    /**
     * End of stream surfaces as EOFException, never as an empty fill.
     */
    public final void fillBuffer() throws IOException {
        int result = in.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }

    public String readLine() throws IOException {
        synchronized (in) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            if (pos >= end) {
                fillBuffer();
            }
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == '\n') {
                    // A '\r' is dropped only if it sits in this buffer before the '\n': for
                    // "ab\r\n" at pos 0, '\n' is at 3, lineEnd is 2, "ab" is returned and pos
                    // becomes 4.
                    int lineEnd = (i != pos && buffer[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // The line spans several buffer fills; collect it, dropping a trailing '\r'
            ByteArrayOutputStream out = new ByteArrayOutputStream(80 + (end - pos)) {
                @Override
                public String toString() {
                    int len = count;
                    if (len > 0 && buf[len - 1] == '\r') {
                        len--;
                    }
                    try {
                        return new String(buf, 0, len, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };

            for (; ; ) {
                out.write(buffer, pos, end - pos);

                // If fillBuffer throws, end stays -1, so the next readLine sees pos >= end and
                // refills; a last line with no '\n' thus ends in EOFException.
                end = -1;
                fillBuffer();

                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == '\n') {
                        // A '\r' left at the end of the earlier fill is still removed by the
                        // overriding toString.
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (in) {
            // Calls after the first do nothing because buffer is already null.
            if (buffer != null) {
                buffer = null;
                in.close();
            }
        }
    }
}
