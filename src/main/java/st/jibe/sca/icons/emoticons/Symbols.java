/*
 * Defines a fixed set of symbol emoji as enum constants, each pairing an Android drawable resource
 * id with one or more text strings, and exposes them through the Emoticon interface. Each
 * constant's constructor call stores both values. getCodePoint hands back the drawable id,
 * getKeywords the whole string array and getName that array's first entry. The only per-constant
 * state is these two final fields, set once while the enum class initializes, so no call order is
 * needed before using any constant.
 */
package st.jibe.sca.icons.emoticons;

import st.jibe.sca.R;
import st.jibe.sca.icons.Emoticon;

public enum Symbols implements Emoticon {
        emoji_0031(R.drawable.emoji_0031, "1\u20E3"),
        emoji_0032(R.drawable.emoji_0032, "2\u20E3"),
        emoji_0033(R.drawable.emoji_0033, "3\u20E3"),
        emoji_0034(R.drawable.emoji_0034, "4\u20E3"),
        emoji_0035(R.drawable.emoji_0035, "5\u20E3"),
        emoji_0036(R.drawable.emoji_0036, "6\u20E3"),
        emoji_0037(R.drawable.emoji_0037, "7\u20E3"),
        emoji_0038(R.drawable.emoji_0038, "8\u20E3"),
        emoji_0039(R.drawable.emoji_0039, "9\u20E3"),
        /**
         * The zero keycap is declared after nine, so values() lists the keycaps 1 through 9 and
         * then 0, not in ascending code order.
         */
        emoji_0030(R.drawable.emoji_0030, "0\u20E3"),
        /**
         * Code points above U+FFFF are written as UTF-16 surrogate pairs. Here (0xD83D-0xD800)<<10
         * gives 0xF400, adding 0xDD1F-0xDC00 (0x11F) gives 0xF51F, and adding 0x10000 gives
         * 0x1F51F, the suffix. Such a string has length() 2 but holds one code point.
         */
        emoji_1f51f(R.drawable.emoji_1f51f, "\uD83D\uDD1F"),
        emoji_1f522(R.drawable.emoji_1f522, "\uD83D\uDD22"),
        /**
         * Same keycap pattern as the digits; the suffix 0023 is the code of the leading '#'
         * character.
         */
        emoji_0023(R.drawable.emoji_0023, "#\u20E3"),
        emoji_1f523(R.drawable.emoji_1f523, "\uD83D\uDD23"),
        /**
         * Symbols inside the Basic Multilingual Plane need a single char, so the string has
         * length() 1 and its char value 0x2B06 equals the suffix directly.
         */
        emoji_2b06(R.drawable.emoji_2b06, "\u2B06"),
        emoji_2b07(R.drawable.emoji_2b07, "\u2B07"),
        emoji_2b05(R.drawable.emoji_2b05, "\u2B05"),
        emoji_27a1(R.drawable.emoji_27a1, "\u27A1"),
        emoji_1f520(R.drawable.emoji_1f520, "\uD83D\uDD20"),
        emoji_1f521(R.drawable.emoji_1f521, "\uD83D\uDD21"),
        emoji_1f524(R.drawable.emoji_1f524, "\uD83D\uDD24"),
        emoji_2197(R.drawable.emoji_2197, "\u2197"),
        emoji_2196(R.drawable.emoji_2196, "\u2196"),
        emoji_2198(R.drawable.emoji_2198, "\u2198"),
        emoji_2199(R.drawable.emoji_2199, "\u2199"),
        emoji_2194(R.drawable.emoji_2194, "\u2194"),
        emoji_2195(R.drawable.emoji_2195, "\u2195"),
        emoji_1f504(R.drawable.emoji_1f504, "\uD83D\uDD04"),
        emoji_25c0(R.drawable.emoji_25c0, "\u25C0"),
        emoji_25b6(R.drawable.emoji_25b6, "\u25B6"),
        emoji_1f53c(R.drawable.emoji_1f53c, "\uD83D\uDD3C"),
        emoji_1f53d(R.drawable.emoji_1f53d, "\uD83D\uDD3D"),
        emoji_21a9(R.drawable.emoji_21a9, "\u21A9"),
        emoji_21aa(R.drawable.emoji_21aa, "\u21AA"),
        emoji_2139(R.drawable.emoji_2139, "\u2139"),
        emoji_23ea(R.drawable.emoji_23ea, "\u23EA"),
        emoji_23e9(R.drawable.emoji_23e9, "\u23E9"),
        emoji_23eb(R.drawable.emoji_23eb, "\u23EB"),
        emoji_23ec(R.drawable.emoji_23ec, "\u23EC"),
        emoji_2935(R.drawable.emoji_2935, "\u2935"),
        emoji_2934(R.drawable.emoji_2934, "\u2934"),
        emoji_1f197(R.drawable.emoji_1f197, "\uD83C\uDD97"),
        emoji_1f500(R.drawable.emoji_1f500, "\uD83D\uDD00"),
        emoji_1f501(R.drawable.emoji_1f501, "\uD83D\uDD01"),
        emoji_1f502(R.drawable.emoji_1f502, "\uD83D\uDD02"),
        emoji_1f195(R.drawable.emoji_1f195, "\uD83C\uDD95"),
        emoji_1f199(R.drawable.emoji_1f199, "\uD83C\uDD99"),
        emoji_1f192(R.drawable.emoji_1f192, "\uD83C\uDD92"),
        emoji_1f193(R.drawable.emoji_1f193, "\uD83C\uDD93"),
        emoji_1f196(R.drawable.emoji_1f196, "\uD83C\uDD96"),
        emoji_1f4f6(R.drawable.emoji_1f4f6, "\uD83D\uDCF6"),
        emoji_1f3a6(R.drawable.emoji_1f3a6, "\uD83C\uDFA6"),
        emoji_1f201(R.drawable.emoji_1f201, "\uD83C\uDE01"),
        emoji_1f22f(R.drawable.emoji_1f22f, "\uD83C\uDE2F"),
        emoji_1f233(R.drawable.emoji_1f233, "\uD83C\uDE33"),
        emoji_1f235(R.drawable.emoji_1f235, "\uD83C\uDE35"),
        emoji_1f234(R.drawable.emoji_1f234, "\uD83C\uDE34"),
        emoji_1f232(R.drawable.emoji_1f232, "\uD83C\uDE32"),
        emoji_1f250(R.drawable.emoji_1f250, "\uD83C\uDE50"),
        emoji_1f239(R.drawable.emoji_1f239, "\uD83C\uDE39"),
        emoji_1f23a(R.drawable.emoji_1f23a, "\uD83C\uDE3A"),
        emoji_1f236(R.drawable.emoji_1f236, "\uD83C\uDE36"),
        emoji_1f21a(R.drawable.emoji_1f21a, "\uD83C\uDE1A"),
        emoji_1f6bb(R.drawable.emoji_1f6bb, "\uD83D\uDEBB"),
        emoji_1f6b9(R.drawable.emoji_1f6b9, "\uD83D\uDEB9"),
        emoji_1f6ba(R.drawable.emoji_1f6ba, "\uD83D\uDEBA"),
        emoji_1f6bc(R.drawable.emoji_1f6bc, "\uD83D\uDEBC"),
        emoji_1f6be(R.drawable.emoji_1f6be, "\uD83D\uDEBE"),
        emoji_1f6b0(R.drawable.emoji_1f6b0, "\uD83D\uDEB0"),
        emoji_1f6ae(R.drawable.emoji_1f6ae, "\uD83D\uDEAE"),
        emoji_1f17f(R.drawable.emoji_1f17f, "\uD83C\uDD7F"),
        emoji_267f(R.drawable.emoji_267f, "\u267F"),
        emoji_1f6ad(R.drawable.emoji_1f6ad, "\uD83D\uDEAD"),
        emoji_1f237(R.drawable.emoji_1f237, "\uD83C\uDE37"),
        emoji_1f238(R.drawable.emoji_1f238, "\uD83C\uDE38"),
        emoji_1f202(R.drawable.emoji_1f202, "\uD83C\uDE02"),
        emoji_24c2(R.drawable.emoji_24c2, "\u24C2"),
        emoji_1f6c2(R.drawable.emoji_1f6c2, "\uD83D\uDEC2"),
        emoji_1f6c4(R.drawable.emoji_1f6c4, "\uD83D\uDEC4"),
        emoji_1f6c5(R.drawable.emoji_1f6c5, "\uD83D\uDEC5"),
        emoji_1f6c3(R.drawable.emoji_1f6c3, "\uD83D\uDEC3"),
        emoji_1f251(R.drawable.emoji_1f251, "\uD83C\uDE51"),
        emoji_3299(R.drawable.emoji_3299, "\u3299"),
        emoji_3297(R.drawable.emoji_3297, "\u3297"),
        emoji_1f191(R.drawable.emoji_1f191, "\uD83C\uDD91"),
        emoji_1f198(R.drawable.emoji_1f198, "\uD83C\uDD98"),
        emoji_1f194(R.drawable.emoji_1f194, "\uD83C\uDD94"),
        emoji_1f6ab(R.drawable.emoji_1f6ab, "\uD83D\uDEAB"),
        emoji_1f51e(R.drawable.emoji_1f51e, "\uD83D\uDD1E"),
        emoji_1f4f5(R.drawable.emoji_1f4f5, "\uD83D\uDCF5"),
        emoji_1f6af(R.drawable.emoji_1f6af, "\uD83D\uDEAF"),
        emoji_1f6b1(R.drawable.emoji_1f6b1, "\uD83D\uDEB1"),
        emoji_1f6b3(R.drawable.emoji_1f6b3, "\uD83D\uDEB3"),
        emoji_1f6b7(R.drawable.emoji_1f6b7, "\uD83D\uDEB7"),
        emoji_1f6b8(R.drawable.emoji_1f6b8, "\uD83D\uDEB8"),
        emoji_26d4(R.drawable.emoji_26d4, "\u26D4"),
        emoji_2733(R.drawable.emoji_2733, "\u2733"),
        emoji_2747(R.drawable.emoji_2747, "\u2747"),
        emoji_274e(R.drawable.emoji_274e, "\u274E"),
        emoji_2705(R.drawable.emoji_2705, "\u2705"),
        emoji_2734(R.drawable.emoji_2734, "\u2734"),
        emoji_1f49f(R.drawable.emoji_1f49f, "\uD83D\uDC9F"),
        emoji_1f19a(R.drawable.emoji_1f19a, "\uD83C\uDD9A"),
        emoji_1f4f3(R.drawable.emoji_1f4f3, "\uD83D\uDCF3"),
        emoji_1f4f4(R.drawable.emoji_1f4f4, "\uD83D\uDCF4"),
        emoji_1f170(R.drawable.emoji_1f170, "\uD83C\uDD70"),
        emoji_1f171(R.drawable.emoji_1f171, "\uD83C\uDD71"),
        emoji_1f18e(R.drawable.emoji_1f18e, "\uD83C\uDD8E"),
        emoji_1f17e(R.drawable.emoji_1f17e, "\uD83C\uDD7E"),
        emoji_1f4a0(R.drawable.emoji_1f4a0, "\uD83D\uDCA0"),
        emoji_27bf(R.drawable.emoji_27bf, "\u27BF"),
        emoji_267b(R.drawable.emoji_267b, "\u267B"),
        emoji_2648(R.drawable.emoji_2648, "\u2648"),
        emoji_2649(R.drawable.emoji_2649, "\u2649"),
        emoji_264a(R.drawable.emoji_264a, "\u264A"),
        emoji_264b(R.drawable.emoji_264b, "\u264B"),
        emoji_264c(R.drawable.emoji_264c, "\u264C"),
        emoji_264d(R.drawable.emoji_264d, "\u264D"),
        emoji_264e(R.drawable.emoji_264e, "\u264E"),
        emoji_264f(R.drawable.emoji_264f, "\u264F"),
        emoji_2650(R.drawable.emoji_2650, "\u2650"),
        emoji_2651(R.drawable.emoji_2651, "\u2651"),
        emoji_2652(R.drawable.emoji_2652, "\u2652"),
        emoji_2653(R.drawable.emoji_2653, "\u2653"),
        emoji_26ce(R.drawable.emoji_26ce, "\u26CE"),
        emoji_1f52f(R.drawable.emoji_1f52f, "\uD83D\uDD2F"),
        emoji_1f3e7(R.drawable.emoji_1f3e7, "\uD83C\uDFE7"),
        emoji_1f4b9(R.drawable.emoji_1f4b9, "\uD83D\uDCB9"),
        /**
         * This is the only constant given more than one string. getKeywords returns all three
         * entries, while getName still returns the first one, the surrogate pair for 0x1F4B2, and
         * not either text form.
         */
        emoji_1f4b2(R.drawable.emoji_1f4b2, "\uD83D\uDCB2", "(mo)", "(MO)"),
        emoji_1f4b1(R.drawable.emoji_1f4b1, "\uD83D\uDCB1"),
        emoji_00a9(R.drawable.emoji_00a9, "\u00A9"),
        emoji_00ae(R.drawable.emoji_00ae, "\u00AE"),
        emoji_2122(R.drawable.emoji_2122, "\u2122"),
        emoji_274c(R.drawable.emoji_274c, "\u274C"),
        emoji_203c(R.drawable.emoji_203c, "\u203C"),
        emoji_2049(R.drawable.emoji_2049, "\u2049"),
        emoji_2757(R.drawable.emoji_2757, "\u2757"),
        emoji_2753(R.drawable.emoji_2753, "\u2753"),
        emoji_2755(R.drawable.emoji_2755, "\u2755"),
        emoji_2754(R.drawable.emoji_2754, "\u2754"),
        emoji_2b55(R.drawable.emoji_2b55, "\u2B55"),
        emoji_1f51d(R.drawable.emoji_1f51d, "\uD83D\uDD1D"),
        emoji_1f51a(R.drawable.emoji_1f51a, "\uD83D\uDD1A"),
        emoji_1f519(R.drawable.emoji_1f519, "\uD83D\uDD19"),
        emoji_1f51b(R.drawable.emoji_1f51b, "\uD83D\uDD1B"),
        emoji_1f51c(R.drawable.emoji_1f51c, "\uD83D\uDD1C"),
        emoji_1f503(R.drawable.emoji_1f503, "\uD83D\uDD03"),
        emoji_1f55b(R.drawable.emoji_1f55b, "\uD83D\uDD5B"),
        emoji_1f567(R.drawable.emoji_1f567, "\uD83D\uDD67"),
        emoji_1f550(R.drawable.emoji_1f550, "\uD83D\uDD50"),
        emoji_1f55c(R.drawable.emoji_1f55c, "\uD83D\uDD5C"),
        emoji_1f551(R.drawable.emoji_1f551, "\uD83D\uDD51"),
        emoji_1f55d(R.drawable.emoji_1f55d, "\uD83D\uDD5D"),
        emoji_1f552(R.drawable.emoji_1f552, "\uD83D\uDD52"),
        emoji_1f55e(R.drawable.emoji_1f55e, "\uD83D\uDD5E"),
        emoji_1f553(R.drawable.emoji_1f553, "\uD83D\uDD53"),
        emoji_1f55f(R.drawable.emoji_1f55f, "\uD83D\uDD5F"),
        emoji_1f554(R.drawable.emoji_1f554, "\uD83D\uDD54"),
        emoji_1f560(R.drawable.emoji_1f560, "\uD83D\uDD60"),
        emoji_1f555(R.drawable.emoji_1f555, "\uD83D\uDD55"),
        emoji_1f556(R.drawable.emoji_1f556, "\uD83D\uDD56"),
        emoji_1f557(R.drawable.emoji_1f557, "\uD83D\uDD57"),
        emoji_1f558(R.drawable.emoji_1f558, "\uD83D\uDD58"),
        emoji_1f559(R.drawable.emoji_1f559, "\uD83D\uDD59"),
        emoji_1f55a(R.drawable.emoji_1f55a, "\uD83D\uDD5A"),
        emoji_1f561(R.drawable.emoji_1f561, "\uD83D\uDD61"),
        emoji_1f562(R.drawable.emoji_1f562, "\uD83D\uDD62"),
        emoji_1f563(R.drawable.emoji_1f563, "\uD83D\uDD63"),
        emoji_1f564(R.drawable.emoji_1f564, "\uD83D\uDD64"),
        emoji_1f565(R.drawable.emoji_1f565, "\uD83D\uDD65"),
        emoji_1f566(R.drawable.emoji_1f566, "\uD83D\uDD66"),
        emoji_2716(R.drawable.emoji_2716, "\u2716"),
        emoji_2795(R.drawable.emoji_2795, "\u2795"),
        emoji_2796(R.drawable.emoji_2796, "\u2796"),
        emoji_2797(R.drawable.emoji_2797, "\u2797"),
        emoji_2660(R.drawable.emoji_2660, "\u2660"),
        emoji_2665(R.drawable.emoji_2665, "\u2665"),
        emoji_2663(R.drawable.emoji_2663, "\u2663"),
        emoji_2666(R.drawable.emoji_2666, "\u2666"),
        emoji_1f4ae(R.drawable.emoji_1f4ae, "\uD83D\uDCAE"),
        emoji_1f4af(R.drawable.emoji_1f4af, "\uD83D\uDCAF"),
        emoji_2714(R.drawable.emoji_2714, "\u2714"),
        emoji_2611(R.drawable.emoji_2611, "\u2611"),
        emoji_1f518(R.drawable.emoji_1f518, "\uD83D\uDD18"),
        emoji_1f517(R.drawable.emoji_1f517, "\uD83D\uDD17"),
        emoji_27b0(R.drawable.emoji_27b0, "\u27B0"),
        emoji_3030(R.drawable.emoji_3030, "\u3030"),
        emoji_303d(R.drawable.emoji_303d, "\u303D"),
        emoji_1f531(R.drawable.emoji_1f531, "\uD83D\uDD31"),
        emoji_25fe(R.drawable.emoji_25fe, "\u25FE"),
        emoji_25fd(R.drawable.emoji_25fd, "\u25FD"),
        emoji_25fc(R.drawable.emoji_25fc, "\u25FC"),
        emoji_25fb(R.drawable.emoji_25fb, "\u25FB"),
        emoji_25aa(R.drawable.emoji_25aa, "\u25AA"),
        emoji_25ab(R.drawable.emoji_25ab, "\u25AB"),
        emoji_1f53a(R.drawable.emoji_1f53a, "\uD83D\uDD3A"),
        emoji_1f532(R.drawable.emoji_1f532, "\uD83D\uDD32"),
        emoji_1f533(R.drawable.emoji_1f533, "\uD83D\uDD33"),
        emoji_26ab(R.drawable.emoji_26ab, "\u26AB"),
        emoji_26aa(R.drawable.emoji_26aa, "\u26AA"),
        emoji_1f534(R.drawable.emoji_1f534, "\uD83D\uDD34"),
        emoji_1f535(R.drawable.emoji_1f535, "\uD83D\uDD35"),
        emoji_1f53b(R.drawable.emoji_1f53b, "\uD83D\uDD3B"),
        emoji_2b1c(R.drawable.emoji_2b1c, "\u2B1C"),
        emoji_2b1b(R.drawable.emoji_2b1b, "\u2B1B"),
        emoji_1f536(R.drawable.emoji_1f536, "\uD83D\uDD36"),
        emoji_1f537(R.drawable.emoji_1f537, "\uD83D\uDD37"),
        emoji_1f538(R.drawable.emoji_1f538, "\uD83D\uDD38"),
        /**
         * The semicolon closes the constant list. Every constant shares the fields and methods
         * declared below, since none declares a body of its own.
         */
        emoji_1f539(R.drawable.emoji_1f539, "\uD83D\uDD39");
    /**
     * Holds the R.drawable id given as each constant's first argument; it is final and assigned
     * only in the constructor.
     */
    private final int mResourceId;
    /**
     * Holds the strings passed after the resource id. Index 0 is the Unicode form that getName
     * relies on; each constant above passes at least one string, so that index exists for all of
     * them.
     */
    private final String[] mRepresentations;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization. The varargs array is stored as passed, with no length check, so a constant
     * declared with only a resource id would get an empty array and make getName throw
     * ArrayIndexOutOfBoundsException.
     */
    Symbols(final int resourceId, final String... representations) {
        mResourceId = resourceId;
        mRepresentations = representations;
    }
    
    /**
     * Declared final, so the behaviour here is shared by every constant and cannot be replaced by
     * a constant-specific body.
     */
    @Override
    public final String[] getKeywords() {
        // Returns the stored array instance itself, the same one on every call. Callers share it
        // with getName and with each other, so they should treat it as read-only.
        return mRepresentations;
    }

    /**
     * Declared final like the other accessors, keeping every constant on this single
     * implementation.
     */
    @Override
    public final int getCodePoint() {
        // Yields the drawable resource id from the constructor, not a Unicode value. For example,
        // emoji_1f4b2.getCodePoint() returns R.drawable.emoji_1f4b2, while the number 0x1F4B2
        // appears only inside the encoded string.
        return mResourceId;
    }
    
    /**
     * Declared final so the name always comes from the shared string array rather than a
     * per-constant override.
     */
    @Override
    public final String getName() {
        return mRepresentations[0];
    }
}
