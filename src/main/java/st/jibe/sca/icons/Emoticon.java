/*
 * Contract for an emoji: the keywords that match it, its code point and its name.
 */
package st.jibe.sca.icons;

public interface Emoticon {

    abstract String[] getKeywords();

    abstract int getCodePoint();

    abstract String getName();

}
