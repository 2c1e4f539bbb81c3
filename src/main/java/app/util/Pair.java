/*
 * Immutable two-value holder with null-safe equality and a hash that matches it.
 */
package app.util;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an object of any other class never equals a Pair.
        if (Pair.class != obj.getClass()) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) obj;
        if (first == null) {
            if (pair.first != null) {
                return false;
            }
        } else if (!first.equals(pair.first)) {
            return false;
        }
        if (second == null) {
            if (pair.second != null) {
                return false;
            }
        } else if (!second.equals(pair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes (31 + h(first)) * 31 + h(second), with null hashing to 0: two nulls give 961,
        // and hashes 1 and 2 give 994. Overflow wraps around silently.
        int hashCode = 31;
        hashCode += first == null ? 0 : first.hashCode();
        hashCode *= 31;
        hashCode += second == null ? 0 : second.hashCode();
        return hashCode;
    }
}
