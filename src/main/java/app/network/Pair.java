package app.network;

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

            return !this.first.equals(o.first) ? false :
                (!this.second.equals(o.second) ? false : true);
        } catch (ClassCastException e) {
        }

        return false;
    }

    public int hashCode() {
        int hashcode = 17;
        hashcode = hashcode * 31 + this.first.hashCode();
        hashcode = hashcode * 31 + this.second.hashCode();
        return hashcode;
    }
}
