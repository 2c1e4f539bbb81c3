/*
 * Empty interface taken by LruDiskCache.save; the shown callers pass null.
 */
package app.image;

public interface CopyListener {
}
