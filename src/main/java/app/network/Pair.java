/*
 * Mutable two-field holder with value equality. Requests use first as an out-slot for a result
 * message such as "ok".
 */
package app.network;

import java.util.Objects;

public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Pair)) {
            return false;
        }

        try {
        @SuppressWarnings("unchecked")
            Pair<F, S> o = (Pair<F, S>)other;

            // Objects.equals treats two null fields as equal, so new Pair(null, null) equals
            // another pair of nulls.
            return !Objects.equals(this.first, o.first) ? false :
                (!Objects.equals(this.second, o.second) ? false : true);
        } catch (ClassCastException e) {
        }

        return false;
    }

    public int hashCode() {
        // Seed 17 with multiplier 31; for two null fields the result is (17*31+0)*31+0 = 16337.
        int hashcode = 17;
        hashcode = hashcode * 31 + Objects.hashCode(this.first);
        hashcode = hashcode * 31 + Objects.hashCode(this.second);
        return hashcode;
    }
}
