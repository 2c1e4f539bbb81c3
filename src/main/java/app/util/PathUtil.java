/*
 * Builds text from a builder seeded with a start value; join appends two parts and returns the
 * builder's whole content, the start included.
 */
package app.util;

/**
 * String building shared by paths and toString texts.
 */
public final class PathUtil {

    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Appends both parts to the builder and returns the whole text. */
    public static String join(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
