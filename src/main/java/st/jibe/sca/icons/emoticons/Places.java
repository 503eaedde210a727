/*
 * Defines a fixed set of emoji as enum constants, each pairing an Android drawable resource id
 * from R with one or more text forms. Code holding an Emoticon gets the image id through
 * getCodePoint, the text to insert through getName, and every text form through getKeywords. All
 * three methods only read the two final fields that the constructor sets when each constant is
 * created.
 */
package st.jibe.sca.icons.emoticons;

import st.jibe.sca.R;
import st.jibe.sca.icons.Emoticon;

/**
 * Constant names are emoji_ plus the hex code point, with two code points joined by an underscore;
 * values() and ordinal() follow this declaration order.
 */
public enum Places implements Emoticon {
    /**
     * The string argument is the code point written in UTF-16: for U+1F3E0, subtracting 0x10000
     * leaves 0xF3E0, whose top ten bits 0x3C give the high surrogate 0xD83C and whose low ten bits
     * 0x3E0 give the low surrogate 0xDFE0.
     */
    emoji_1f3e0(R.drawable.emoji_1f3e0, "\uD83C\uDFE0"),
    emoji_1f3e1(R.drawable.emoji_1f3e1, "\uD83C\uDFE1"),
    emoji_1f3eb(R.drawable.emoji_1f3eb, "\uD83C\uDFEB"),
    emoji_1f3e2(R.drawable.emoji_1f3e2, "\uD83C\uDFE2"),
    emoji_1f3e3(R.drawable.emoji_1f3e3, "\uD83C\uDFE3"),
    emoji_1f3e5(R.drawable.emoji_1f3e5, "\uD83C\uDFE5"),
    emoji_1f3e6(R.drawable.emoji_1f3e6, "\uD83C\uDFE6"),
    emoji_1f3ea(R.drawable.emoji_1f3ea, "\uD83C\uDFEA"),
    emoji_1f3e9(R.drawable.emoji_1f3e9, "\uD83C\uDFE9"),
    emoji_1f3e8(R.drawable.emoji_1f3e8, "\uD83C\uDFE8"),
    emoji_1f492(R.drawable.emoji_1f492, "\uD83D\uDC92"),
    /**
     * Code points below U+10000 fit in one char, so this string has length 1, while the
     * surrogate-pair entries have length 2.
     */
    emoji_26ea(R.drawable.emoji_26ea, "\u26EA"),
    emoji_1f3ec(R.drawable.emoji_1f3ec, "\uD83C\uDFEC"),
    emoji_1f3e4(R.drawable.emoji_1f3e4, "\uD83C\uDFE4"),
    emoji_1f307(R.drawable.emoji_1f307, "\uD83C\uDF07"),
    emoji_1f306(R.drawable.emoji_1f306, "\uD83C\uDF06"),
    emoji_1f3ef(R.drawable.emoji_1f3ef, "\uD83C\uDFEF"),
    emoji_1f3f0(R.drawable.emoji_1f3f0, "\uD83C\uDFF0"),
    emoji_26fa(R.drawable.emoji_26fa, "\u26FA"),
    emoji_1f3ed(R.drawable.emoji_1f3ed, "\uD83C\uDFED"),
    emoji_1f5fc(R.drawable.emoji_1f5fc, "\uD83D\uDDFC"),
    emoji_1f5fe(R.drawable.emoji_1f5fe, "\uD83D\uDDFE"),
    emoji_1f5fb(R.drawable.emoji_1f5fb, "\uD83D\uDDFB"),
    emoji_1f304(R.drawable.emoji_1f304, "\uD83C\uDF04"),
    emoji_1f305(R.drawable.emoji_1f305, "\uD83C\uDF05"),
    emoji_1f303(R.drawable.emoji_1f303, "\uD83C\uDF03"),
    emoji_1f5fd(R.drawable.emoji_1f5fd, "\uD83D\uDDFD"),
    emoji_1f309(R.drawable.emoji_1f309, "\uD83C\uDF09"),
    emoji_1f3a0(R.drawable.emoji_1f3a0, "\uD83C\uDFA0"),
    emoji_1f3a1(R.drawable.emoji_1f3a1, "\uD83C\uDFA1"),
    emoji_26f2(R.drawable.emoji_26f2, "\u26F2"),
    emoji_1f3a2(R.drawable.emoji_1f3a2, "\uD83C\uDFA2"),
    emoji_1f6a2(R.drawable.emoji_1f6a2, "\uD83D\uDEA2"),
    emoji_26f5(R.drawable.emoji_26f5, "\u26F5"),
    emoji_1f6a4(R.drawable.emoji_1f6a4, "\uD83D\uDEA4"),
    emoji_1f6a3(R.drawable.emoji_1f6a3, "\uD83D\uDEA3"),
    emoji_2693(R.drawable.emoji_2693, "\u2693"),
    emoji_1f680(R.drawable.emoji_1f680, "\uD83D\uDE80"),
    /**
     * Only this constant passes extra forms. getKeywords returns all three strings, while getName
     * still returns the first one, the Unicode character. The two letter cases are stored as
     * separate entries.
     */
    emoji_2708(R.drawable.emoji_2708, "\u2708", "(pl)", "(PL)"),
    emoji_1f4ba(R.drawable.emoji_1f4ba, "\uD83D\uDCBA"),
    emoji_1f681(R.drawable.emoji_1f681, "\uD83D\uDE81"),
    emoji_1f682(R.drawable.emoji_1f682, "\uD83D\uDE82"),
    emoji_1f68a(R.drawable.emoji_1f68a, "\uD83D\uDE8A"),
    emoji_1f689(R.drawable.emoji_1f689, "\uD83D\uDE89"),
    emoji_1f69e(R.drawable.emoji_1f69e, "\uD83D\uDE9E"),
    emoji_1f686(R.drawable.emoji_1f686, "\uD83D\uDE86"),
    emoji_1f684(R.drawable.emoji_1f684, "\uD83D\uDE84"),
    emoji_1f685(R.drawable.emoji_1f685, "\uD83D\uDE85"),
    emoji_1f688(R.drawable.emoji_1f688, "\uD83D\uDE88"),
    emoji_1f687(R.drawable.emoji_1f687, "\uD83D\uDE87"),
    emoji_1f69d(R.drawable.emoji_1f69d, "\uD83D\uDE9D"),
    emoji_1f68b(R.drawable.emoji_1f68b, "\uD83D\uDE8B"),
    emoji_1f683(R.drawable.emoji_1f683, "\uD83D\uDE83"),
    emoji_1f68e(R.drawable.emoji_1f68e, "\uD83D\uDE8E"),
    emoji_1f68c(R.drawable.emoji_1f68c, "\uD83D\uDE8C"),
    emoji_1f68d(R.drawable.emoji_1f68d, "\uD83D\uDE8D"),
    emoji_1f699(R.drawable.emoji_1f699, "\uD83D\uDE99"),
    emoji_1f698(R.drawable.emoji_1f698, "\uD83D\uDE98"),
    emoji_1f697(R.drawable.emoji_1f697, "\uD83D\uDE97"),
    emoji_1f695(R.drawable.emoji_1f695, "\uD83D\uDE95"),
    emoji_1f696(R.drawable.emoji_1f696, "\uD83D\uDE96"),
    emoji_1f69a(R.drawable.emoji_1f69a, "\uD83D\uDE9A"),
    emoji_1f69b(R.drawable.emoji_1f69b, "\uD83D\uDE9B"),
    emoji_1f6a8(R.drawable.emoji_1f6a8, "\uD83D\uDEA8"),
    emoji_1f693(R.drawable.emoji_1f693, "\uD83D\uDE93"),
    emoji_1f694(R.drawable.emoji_1f694, "\uD83D\uDE94"),
    emoji_1f692(R.drawable.emoji_1f692, "\uD83D\uDE92"),
    emoji_1f691(R.drawable.emoji_1f691, "\uD83D\uDE91"),
    emoji_1f690(R.drawable.emoji_1f690, "\uD83D\uDE90"),
    emoji_1f6b2(R.drawable.emoji_1f6b2, "\uD83D\uDEB2"),
    emoji_1f6a1(R.drawable.emoji_1f6a1, "\uD83D\uDEA1"),
    emoji_1f69f(R.drawable.emoji_1f69f, "\uD83D\uDE9F"),
    emoji_1f6a0(R.drawable.emoji_1f6a0, "\uD83D\uDEA0"),
    emoji_1f69c(R.drawable.emoji_1f69c, "\uD83D\uDE9C"),
    emoji_1f488(R.drawable.emoji_1f488, "\uD83D\uDC88"),
    emoji_1f68f(R.drawable.emoji_1f68f, "\uD83D\uDE8F"),
    emoji_1f3ab(R.drawable.emoji_1f3ab, "\uD83C\uDFAB"),
    emoji_1f6a6(R.drawable.emoji_1f6a6, "\uD83D\uDEA6"),
    emoji_1f6a5(R.drawable.emoji_1f6a5, "\uD83D\uDEA5"),
    emoji_26a0(R.drawable.emoji_26a0, "\u26A0"),
    emoji_1f6a7(R.drawable.emoji_1f6a7, "\uD83D\uDEA7"),
    emoji_1f530(R.drawable.emoji_1f530, "\uD83D\uDD30"),
    emoji_26fd(R.drawable.emoji_26fd, "\u26FD"),
    emoji_1f3ee(R.drawable.emoji_1f3ee, "\uD83C\uDFEE"),
    emoji_1f3b0(R.drawable.emoji_1f3b0, "\uD83C\uDFB0"),
    emoji_2668(R.drawable.emoji_2668, "\u2668"),
    emoji_1f5ff(R.drawable.emoji_1f5ff, "\uD83D\uDDFF"),
    emoji_1f3aa(R.drawable.emoji_1f3aa, "\uD83C\uDFAA"),
    emoji_1f3ad(R.drawable.emoji_1f3ad, "\uD83C\uDFAD"),
    emoji_1f4cd(R.drawable.emoji_1f4cd, "\uD83D\uDCCD"),
    emoji_1f6a9(R.drawable.emoji_1f6a9, "\uD83D\uDEA9"),
    /**
     * Each entry from here to the end joins two regional indicator code points, giving a four-char
     * string made of two surrogate pairs; the constant name lists both code points.
     */
    emoji_1f1e8_1f1f3(R.drawable.emoji_1f1e8_1f1f3, "\uD83C\uDDE8\uD83C\uDDF3"),
    emoji_1f1e9_1f1ea(R.drawable.emoji_1f1e9_1f1ea, "\uD83C\uDDE9\uD83C\uDDEA"),
    emoji_1f1ea_1f1f8(R.drawable.emoji_1f1ea_1f1f8, "\uD83C\uDDEA\uD83C\uDDF8"),
    emoji_1f1eb_1f1f7(R.drawable.emoji_1f1eb_1f1f7, "\uD83C\uDDEB\uD83C\uDDF7"),
    emoji_1f1ec_1f1e7(R.drawable.emoji_1f1ec_1f1e7, "\uD83C\uDDEC\uD83C\uDDE7"),
    emoji_1f1ee_1f1f9(R.drawable.emoji_1f1ee_1f1f9, "\uD83C\uDDEE\uD83C\uDDF9"),
    emoji_1f1ef_1f1f5(R.drawable.emoji_1f1ef_1f1f5, "\uD83C\uDDEF\uD83C\uDDF5"),
    emoji_1f1f0_1f1f7(R.drawable.emoji_1f1f0_1f1f7, "\uD83C\uDDF0\uD83C\uDDF7"),
    emoji_1f1f7_1f1fa(R.drawable.emoji_1f1f7_1f1fa, "\uD83C\uDDF7\uD83C\uDDFA"),
    emoji_1f1fa_1f1f8(R.drawable.emoji_1f1fa_1f1f8, "\uD83C\uDDFA\uD83C\uDDF8");

    /**
     * Drawable resource id from R; getCodePoint returns it.
     */
    private final int mResourceId;
    /**
     * Text forms in the order passed to the constructor; index 0 is the Unicode character and is
     * always present, since every constant passes at least one string.
     */
    private final String[] mRepresentations;

    /**
     * The varargs parameter collects every string after the resource id into one array, which is
     * stored directly in the field.
     */
    private Places(final int resourceId, final String... representations) {
        mResourceId = resourceId;
        mRepresentations = representations;
    }

    /**
     * Returns the stored array itself, including any shortcut forms that follow the Unicode
     * character.
     */
    @Override
    public final String[] getKeywords() {
        return mRepresentations;
    }

    /**
     * Despite the method name, this returns the drawable resource id rather than a Unicode code
     * point value; callers that want the character use getName.
     */
    @Override
    public final int getCodePoint() {
        return mResourceId;
    }

    /**
     * Index 0 exists for every constant because each one supplies at least one representation, so
     * this call does not throw.
     */
    @Override
    public final String getName() {
        return mRepresentations[0];
    }
}
