/*
 * Lists the nature emoji in the order the picker shows them, each with its drawable and its text.
 * The constant name gives the emoji's code point in hex, and the string is that code point in
 * UTF-16, so code points above FFFF take two chars (a surrogate pair) and four-digit ones take a
 * single char. Order follows the picker layout, not code point order, so the constants must not be
 * sorted; any code that uses ordinal would shift if constants are moved.
 */
package st.jibe.sca.icons.emoticons;

import st.jibe.sca.R;
import st.jibe.sca.icons.Emoticon;

/**
 * Animals, plants, sky and weather emoji, in picker order. The first text form of each constant
 * is the emoji's UTF-16 string and is what getName returns.
 */
public enum Nature implements Emoticon {
    /**
     * A worked pair: 1F436 minus 10000 is F436; the high surrogate is D800 + (F436 >> 10) = D83D,
     * and the low one is DC00 + (F436 & 3FF) = DC36, the two chars given here.
     */
    emoji_1f436(R.drawable.emoji_1f436, "\uD83D\uDC36"),
    /**
     * The picker order is not numeric: 1f43a comes before 1f431.
     */
    emoji_1f43a(R.drawable.emoji_1f43a, "\uD83D\uDC3A"),
    emoji_1f431(R.drawable.emoji_1f431, "\uD83D\uDC31"),
    emoji_1f42d(R.drawable.emoji_1f42d, "\uD83D\uDC2D"),
    emoji_1f439(R.drawable.emoji_1f439, "\uD83D\uDC39"),
    emoji_1f430(R.drawable.emoji_1f430, "\uD83D\uDC30"),
    emoji_1f438(R.drawable.emoji_1f438, "\uD83D\uDC38"),
    emoji_1f42f(R.drawable.emoji_1f42f, "\uD83D\uDC2F"),
    emoji_1f428(R.drawable.emoji_1f428, "\uD83D\uDC28"),
    emoji_1f43b(R.drawable.emoji_1f43b, "\uD83D\uDC3B"),
    emoji_1f437(R.drawable.emoji_1f437, "\uD83D\uDC37"),
    emoji_1f43d(R.drawable.emoji_1f43d, "\uD83D\uDC3D"),
    emoji_1f42e(R.drawable.emoji_1f42e, "\uD83D\uDC2E"),
    emoji_1f417(R.drawable.emoji_1f417, "\uD83D\uDC17"),
    emoji_1f435(R.drawable.emoji_1f435, "\uD83D\uDC35"),
    emoji_1f412(R.drawable.emoji_1f412, "\uD83D\uDC12"),
    emoji_1f434(R.drawable.emoji_1f434, "\uD83D\uDC34"),
    emoji_1f411(R.drawable.emoji_1f411, "\uD83D\uDC11"),
    emoji_1f418(R.drawable.emoji_1f418, "\uD83D\uDC18"),
    emoji_1f43c(R.drawable.emoji_1f43c, "\uD83D\uDC3C"),
    emoji_1f427(R.drawable.emoji_1f427, "\uD83D\uDC27"),
    emoji_1f426(R.drawable.emoji_1f426, "\uD83D\uDC26"),
    emoji_1f424(R.drawable.emoji_1f424, "\uD83D\uDC24"),
    emoji_1f425(R.drawable.emoji_1f425, "\uD83D\uDC25"),
    emoji_1f423(R.drawable.emoji_1f423, "\uD83D\uDC23"),
    emoji_1f414(R.drawable.emoji_1f414, "\uD83D\uDC14"),
    emoji_1f40d(R.drawable.emoji_1f40d, "\uD83D\uDC0D"),
    emoji_1f422(R.drawable.emoji_1f422, "\uD83D\uDC22"),
    emoji_1f41b(R.drawable.emoji_1f41b, "\uD83D\uDC1B"),
    emoji_1f41d(R.drawable.emoji_1f41d, "\uD83D\uDC1D"),
    emoji_1f41c(R.drawable.emoji_1f41c, "\uD83D\uDC1C"),
    emoji_1f41e(R.drawable.emoji_1f41e, "\uD83D\uDC1E"),
    emoji_1f40c(R.drawable.emoji_1f40c, "\uD83D\uDC0C"),
    emoji_1f419(R.drawable.emoji_1f419, "\uD83D\uDC19"),
    emoji_1f41a(R.drawable.emoji_1f41a, "\uD83D\uDC1A"),
    emoji_1f420(R.drawable.emoji_1f420, "\uD83D\uDC20"),
    emoji_1f41f(R.drawable.emoji_1f41f, "\uD83D\uDC1F"),
    emoji_1f42c(R.drawable.emoji_1f42c, "\uD83D\uDC2C"),
    emoji_1f433(R.drawable.emoji_1f433, "\uD83D\uDC33"),
    emoji_1f40b(R.drawable.emoji_1f40b, "\uD83D\uDC0B"),
    emoji_1f404(R.drawable.emoji_1f404, "\uD83D\uDC04"),
    emoji_1f40f(R.drawable.emoji_1f40f, "\uD83D\uDC0F"),
    emoji_1f400(R.drawable.emoji_1f400, "\uD83D\uDC00"),
    emoji_1f403(R.drawable.emoji_1f403, "\uD83D\uDC03"),
    emoji_1f405(R.drawable.emoji_1f405, "\uD83D\uDC05"),
    emoji_1f407(R.drawable.emoji_1f407, "\uD83D\uDC07"),
    emoji_1f409(R.drawable.emoji_1f409, "\uD83D\uDC09"),
    emoji_1f40e(R.drawable.emoji_1f40e, "\uD83D\uDC0E"),
    emoji_1f410(R.drawable.emoji_1f410, "\uD83D\uDC10"),
    emoji_1f413(R.drawable.emoji_1f413, "\uD83D\uDC13"),
    emoji_1f415(R.drawable.emoji_1f415, "\uD83D\uDC15"),
    emoji_1f416(R.drawable.emoji_1f416, "\uD83D\uDC16"),
    emoji_1f401(R.drawable.emoji_1f401, "\uD83D\uDC01"),
    emoji_1f402(R.drawable.emoji_1f402, "\uD83D\uDC02"),
    emoji_1f432(R.drawable.emoji_1f432, "\uD83D\uDC32"),
    emoji_1f421(R.drawable.emoji_1f421, "\uD83D\uDC21"),
    emoji_1f40a(R.drawable.emoji_1f40a, "\uD83D\uDC0A"),
    emoji_1f42b(R.drawable.emoji_1f42b, "\uD83D\uDC2B"),
    emoji_1f42a(R.drawable.emoji_1f42a, "\uD83D\uDC2A"),
    emoji_1f406(R.drawable.emoji_1f406, "\uD83D\uDC06"),
    emoji_1f408(R.drawable.emoji_1f408, "\uD83D\uDC08"),
    emoji_1f429(R.drawable.emoji_1f429, "\uD83D\uDC29"),
    emoji_1f43e(R.drawable.emoji_1f43e, "\uD83D\uDC3E"),
    /**
     * Still in the range whose high surrogate is D83D; from the next constant on, the code points
     * lie below 1F400 and use D83C.
     */
    emoji_1f490(R.drawable.emoji_1f490, "\uD83D\uDC90"),
    /**
     * Here 1F338 - 10000 = F338, F338 >> 10 = 3C gives D83C, and F338 & 3FF = 338 gives DF38.
     */
    emoji_1f338(R.drawable.emoji_1f338, "\uD83C\uDF38"),
    emoji_1f337(R.drawable.emoji_1f337, "\uD83C\uDF37"),
    emoji_1f340(R.drawable.emoji_1f340, "\uD83C\uDF40"),
    emoji_1f339(R.drawable.emoji_1f339, "\uD83C\uDF39"),
    emoji_1f33b(R.drawable.emoji_1f33b, "\uD83C\uDF3B"),
    emoji_1f33a(R.drawable.emoji_1f33a, "\uD83C\uDF3A"),
    emoji_1f341(R.drawable.emoji_1f341, "\uD83C\uDF41"),
    emoji_1f343(R.drawable.emoji_1f343, "\uD83C\uDF43"),
    emoji_1f342(R.drawable.emoji_1f342, "\uD83C\uDF42"),
    emoji_1f33f(R.drawable.emoji_1f33f, "\uD83C\uDF3F"),
    emoji_1f33e(R.drawable.emoji_1f33e, "\uD83C\uDF3E"),
    emoji_1f344(R.drawable.emoji_1f344, "\uD83C\uDF44"),
    emoji_1f335(R.drawable.emoji_1f335, "\uD83C\uDF35"),
    emoji_1f334(R.drawable.emoji_1f334, "\uD83C\uDF34"),
    emoji_1f332(R.drawable.emoji_1f332, "\uD83C\uDF32"),
    emoji_1f333(R.drawable.emoji_1f333, "\uD83C\uDF33"),
    emoji_1f330(R.drawable.emoji_1f330, "\uD83C\uDF30"),
    emoji_1f331(R.drawable.emoji_1f331, "\uD83C\uDF31"),
    emoji_1f33c(R.drawable.emoji_1f33c, "\uD83C\uDF3C"),
    emoji_1f310(R.drawable.emoji_1f310, "\uD83C\uDF10"),
    emoji_1f31e(R.drawable.emoji_1f31e, "\uD83C\uDF1E"),
    emoji_1f31d(R.drawable.emoji_1f31d, "\uD83C\uDF1D"),
    emoji_1f31a(R.drawable.emoji_1f31a, "\uD83C\uDF1A"),
    emoji_1f311(R.drawable.emoji_1f311, "\uD83C\uDF11"),
    emoji_1f312(R.drawable.emoji_1f312, "\uD83C\uDF12"),
    emoji_1f313(R.drawable.emoji_1f313, "\uD83C\uDF13"),
    emoji_1f314(R.drawable.emoji_1f314, "\uD83C\uDF14"),
    emoji_1f315(R.drawable.emoji_1f315, "\uD83C\uDF15"),
    emoji_1f316(R.drawable.emoji_1f316, "\uD83C\uDF16"),
    emoji_1f317(R.drawable.emoji_1f317, "\uD83C\uDF17"),
    emoji_1f318(R.drawable.emoji_1f318, "\uD83C\uDF18"),
    emoji_1f31c(R.drawable.emoji_1f31c, "\uD83C\uDF1C"),
    emoji_1f31b(R.drawable.emoji_1f31b, "\uD83C\uDF1B"),
    emoji_1f319(R.drawable.emoji_1f319, "\uD83C\uDF19"),
    emoji_1f30d(R.drawable.emoji_1f30d, "\uD83C\uDF0D"),
    emoji_1f30e(R.drawable.emoji_1f30e, "\uD83C\uDF0E"),
    emoji_1f30f(R.drawable.emoji_1f30f, "\uD83C\uDF0F"),
    emoji_1f30b(R.drawable.emoji_1f30b, "\uD83C\uDF0B"),
    emoji_1f30c(R.drawable.emoji_1f30c, "\uD83C\uDF0C"),
    emoji_1f320(R.drawable.emoji_1f320, "\uD83C\uDF20"),
    /**
     * These code points fit in 16 bits, so each string is a single char with no surrogate pair.
     */
    emoji_2b50(R.drawable.emoji_2b50, "\u2B50"),
    emoji_2600(R.drawable.emoji_2600, "\u2600"),
    emoji_26c5(R.drawable.emoji_26c5, "\u26C5"),
    emoji_2601(R.drawable.emoji_2601, "\u2601"),
    emoji_26a1(R.drawable.emoji_26a1, "\u26A1"),
    emoji_2614(R.drawable.emoji_2614, "\u2614"),
    emoji_2744(R.drawable.emoji_2744, "\u2744"),
    emoji_26c4(R.drawable.emoji_26c4, "\u26C4"),
    /**
     * The list returns to two-char strings for the last code points.
     */
    emoji_1f300(R.drawable.emoji_1f300, "\uD83C\uDF00"),
    emoji_1f301(R.drawable.emoji_1f301, "\uD83C\uDF01"),
    emoji_1f308(R.drawable.emoji_1f308, "\uD83C\uDF08"),
    emoji_1f30a(R.drawable.emoji_1f30a, "\uD83C\uDF0A");

    /**
     * The drawable id; it is what getCodePoint reports.
     */
    private final int mResourceId;
    /**
     * Every constant passes exactly one string, so this array always has length 1.
     */
    private final String[] mRepresentations;

    /**
     * Varargs lets a constant give more than one text form; getName uses only the first, so a
     * constant given none would throw on getName.
     */
    private Nature(final int resourceId, final String... representations) {
        mResourceId = resourceId;
        mRepresentations = representations;
    }

    /**
     * Returns the constant's own array, so all callers share one array rather than getting copies.
     */
    @Override
    public final String[] getKeywords() {
        return mRepresentations;
    }

    /**
     * As in the other categories, this is the drawable resource id, not the Unicode value.
     */
    @Override
    public final int getCodePoint() {
        return mResourceId;
    }

    @Override
    public final String getName() {
        return mRepresentations[0];
    }
}
