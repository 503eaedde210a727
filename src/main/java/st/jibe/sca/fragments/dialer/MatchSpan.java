/*
 * A mutable pair of bounds with an exclusive end, so end - start is the highlighted length.
 * Equality and hashing use both bounds, so two spans over the same range are equal wherever they
 * came from.
 */
package st.jibe.sca.fragments.dialer;

/**
 * A highlighted range [start, end) of a matched name or number, in characters of the text as
 * shown.
 */
public final class MatchSpan {

    public int start;
    /**
     * Not final: MatchesView clamps it to the length of the text it highlights.
     */
    public int end;

    public MatchSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MatchSpan)) {
            return false;
        }
        MatchSpan other = (MatchSpan) obj;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        // For [3, 6) the hash is 31 * 3 + 6 = 99.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
