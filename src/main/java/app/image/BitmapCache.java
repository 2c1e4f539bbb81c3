package app.image;

/**
 * Declares no methods, so getting or putting needs the concrete cache class.
 */
public interface BitmapCache{
    // Intentionally left blank
}
