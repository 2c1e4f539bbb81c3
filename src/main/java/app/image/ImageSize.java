/*
 * Immutable width and height pair used in cache keys and decoding; toString formats 320 by 240 as
 * "320x240".
 */
package app.image;

public class ImageSize {
    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return String.format("%sx%s", new Object[]{Integer.valueOf(this.width), Integer.valueOf(this.height)});
    }
}
