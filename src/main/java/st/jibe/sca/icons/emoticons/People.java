/*
 * Maps each of a fixed set of icons to an Android drawable resource and one or more text forms,
 * exposed through the Emoticon interface. Each constant is built once when the enum class
 * initialises and stores the resource id and the varargs string array passed to it. getName
 * returns the first string and getKeywords returns the whole array, first string included.
 * getCodePoint returns the resource id. No state changes after construction except through the
 * array getKeywords hands out.
 */
package st.jibe.sca.icons.emoticons;

import st.jibe.sca.R;
import st.jibe.sca.icons.Emoticon;

/**
 * Declaration order fixes the order of values() and each constant's ordinal(), so inserting or
 * moving a line shifts the ordinal of every constant after it.
 */
public enum People implements Emoticon {
	/**
	 * Each constant passes a drawable id and then at least one string. The first string is a
	 * Java-escaped sequence, here two UTF-16 chars forming a surrogate pair. Any further strings
	 * are plain ASCII forms. For GrinningFace, getName() returns the two-char first string and
	 * getKeywords() has length 3.
	 */
	GrinningFace(R.drawable.emoticon_grinning_face, "\uD83D\uDE00", ":)", ":-)"),
	/**
	 * Case variants are spelled out one by one (':D' and ':d', ':Od' and ':OD'), because the array
	 * holds exact strings and nothing here folds case.
	 */
	GrinningFaceSmilingEyes(R.drawable.emoticon_grinning_face_smiling_eyes, "\uD83D\uDE01", ":D", ":-D", ":oD", ":-d", ":d", ":od", ":Od", ":OD"),
	FaceTearsOfJoy(R.drawable.emoticon_face_tears_of_joy, "\uD83D\uDE02"),
	/**
	 * Keywords of different constants can overlap as prefixes: ':))' here and ':)' on
	 * GrinningFace, or ':-S' on WorriedFace and ':-SS' on Shhhhh.
	 */
	SmilingFaceOpenMouth(R.drawable.emoticon_smiling_face_open_mouth, "\uD83D\uDE03", ":-))", ":))", ":o))", ":O))"),
	SmilingFaceOpenMouthSmilingEyes(R.drawable.emoticon_smiling_face_open_mouth_smiling_eyes, "\uD83D\uDE04"),
	SmilingFaceOpenMouthColdSweat(R.drawable.emoticon_smiling_face_open_mouth_cold_sweat, "\uD83D\uDE05"),
	SmilingFaceOpenMouthTightlyClosedEyes(R.drawable.emoticon_smiling_face_open_mouth_tightly_closed_eyes, "\uD83D\uDE06"),
	SmilingFaceHalo(R.drawable.emoticon_smiling_face_halo, "\uD83D\uDE07", "O:-)", "O:)", "o:-)", "o:)"),
	SmilingFaceHorns(R.drawable.emoticon_smiling_face_horns, "\uD83D\uDE08", ">:-)", ">:)", ">:o)", ">:O)"),
	emoji_1f47f(R.drawable.emoji_1f47f, "\uD83D\uDC7F"),
	WinkingFace(R.drawable.emoticon_winking_face, "\uD83D\uDE09", ";)", ";-)", ";o)", ";O)"),
	SmilingFaceSmilingEyes(R.drawable.emoticon_smiling_face_smiling_eyes, "\uD83D\uDE0A"),
	SmilingFaceSquintyEyes(R.drawable.emoticon_white_smiling_face, "\u263A"),
	FaceSavouringDeliciousFood(R.drawable.emoticon_face_savoring_delicious_food, "\uD83D\uDE0B"),
	RelievedFace(R.drawable.emoticon_relieved_face, "\uD83D\uDE0C"),
	SmilingFaceHeartShapedEyes(R.drawable.emoticon_smiling_face_heart_shaped_eyes, "\uD83D\uDE0D", "(L)", "<3"),
	/**
	 * Bracketed forms are also listed per case, '(h)' and '(H)', like the bare variants.
	 */
	SmilingFaceSunglasses(R.drawable.emoticon_smiling_face_sunglasses, "\uD83D\uDE0E", "(h)", "B)", "B-)", "(H)", "Bo)", "BO)"),
	SmirkingFace(R.drawable.emoticon_smirking_face, "\uD83D\uDE0F"),
	NeutralFace(R.drawable.emoticon_neutral_face, "\uD83D\uDE10"),
	ExpressionlessFace(R.drawable.emoticon_expressionless_face, "\uD83D\uDE11"),
	UnamusedFace(R.drawable.emoticon_unamused_face, "\uD83D\uDE12", "/:-)", "/:)", "/:o)", "/:O)"),
	FaceColdSweat(R.drawable.emoticon_face_cold_sweat, "\uD83D\uDE13"),
	PensiveFace(R.drawable.emoticon_pensive_face, "\uD83D\uDE14"),
	ConfusedFace(R.drawable.emoticon_confused_face, "\uD83D\uDE15", ":-?", ":?"),
	ConfoundedFace(R.drawable.emoticon_confounded_face, "\uD83D\uDE16", ":-["),
	KissingFace(R.drawable.emoticon_kissing_face, "\uD83D\uDE17", ":-*", ":*"),
	FaceThrowingKiss(R.drawable.emoticon_face_throwing_kiss, "\uD83D\uDE18"),
	KissingFaceSmilingEyes(R.drawable.emoticon_kissing_face_smiling_eyes, "\uD83D\uDE19"),
	KissingFaceClosedEyes(R.drawable.emoticon_kissing_face_closed_eyes, "\uD83D\uDE1A"),
	FaceStuckOutTongue(R.drawable.emoticon_face_stuck_out_tongue, "\uD83D\uDE1B"),
	FaceStuckOutTongueWinkingEye(R.drawable.emoticon_face_stuck_out_tongue_winking_eye, "\uD83D\uDE1C", ":p", ":-P", ":P", ":oP", ":-p", ":op", ":OP", ":Op"),
	FaceStuckOutTongueTightlyClosedEyes(R.drawable.emoticon_face_stuck_out_tongue_tightly_closed_eyes, "\uD83D\uDE1D", "8-}"),
	DisappointedFace(R.drawable.emoticon_disappointed_face, "\uD83D\uDE1E"),
	WorriedFace(R.drawable.emoticon_worried_face, "\uD83D\uDE1F", ":s", ":-S", ":S", ":-s", ":oS", ":(", ":-("),
	AngryFace(R.drawable.emoticon_angry_face, "\uD83D\uDE20", ":@", ":-@", "X-(", "X(", "x-(", "x(", "xo(", "XO("),
	PoutingFace(R.drawable.emoticon_pouting_face, "\uD83D\uDE21"),
	CryingFace(R.drawable.emoticon_crying_face, "\uD83D\uDE22", ":,-(", ":,(", ":'-(", ":'(", ":,o(", ":'o(", ":,O(", ":'O("),
	/**
	 * In source ':-\\' is the three chars colon, hyphen, backslash once the Java escape is read.
	 * The same applies to '\\m/' on Rockon and '\\Z/' further down.
	 */
	PerserveringFace(R.drawable.emoticon_persevering_face, "\uD83D\uDE23", ":-/", ":-\\"),
	FaceLookOfTriumph(R.drawable.emoticon_face_look_triumph, "\uD83D\uDE24"),
	DisappointedRelievedFace(R.drawable.emoticon_disappointed_relieved_face, "\uD83D\uDE25"),
	FrowningFaceOpenMouth(R.drawable.emoticon_frowning_face_open_mouth, "\uD83D\uDE26"),
	AnguishedFace(R.drawable.emoticon_anguished_face, "\uD83D\uDE27"),
	FearfulFace(R.drawable.emoticon_fearful_face, "\uD83D\uDE28"),
	WearyFace(R.drawable.emoticon_weary_face, "\uD83D\uDE29", ":-|", ":|", ":o|", ":O|"),
	SleepyFace(R.drawable.emoticon_sleepy_face, "\uD83D\uDE2A"),
	TiredFace(R.drawable.emoticon_tired_face, "\uD83D\uDE2B"),
	GrimacingFace(R.drawable.emoticon_grimacing_face, "\uD83D\uDE2C"),
	LoudlyCryingFace(R.drawable.emoticon_loudly_crying_face, "\uD83D\uDE2D"),
	FaceOpenMouth(R.drawable.emoticon_face_open_mouth, "\uD83D\uDE2E", "8-)", "8)", "8o)", "8O)"),
	HushedFace(R.drawable.emoticon_hushed_face, "\uD83D\uDE2F"),
	FaceOpenMouthColdSweat(R.drawable.emoticon_face_open_mouth_cold_sweat, "\uD83D\uDE30"),
	FaceScreamingFear(R.drawable.emoticon_face_screaming_fear, "\uD83D\uDE31"),
	AstonishedFace(R.drawable.emoticon_astonished_face, "\uD83D\uDE32", ":-o", ":-O", ":o", ":O"),
	/**
	 * ':\"-)' becomes the four chars colon, double-quote, hyphen, parenthesis once the escape is
	 * read.
	 */
	FlushedFace(R.drawable.emoticon_flushed_face, "\uD83D\uDE33", ":$", ":'-)", ":')", ":'>", ":-$", ":\"-)"),
	SleepingFace(R.drawable.emoticon_sleeping_face, "\uD83D\uDE34", "|-O", "|O", "|-o", "|o"),
	DizzyFace(R.drawable.emoticon_dizzy_face, "\uD83D\uDE35"),
	FaceWithoutMouth(R.drawable.emoticon_face_without_mouth, "\uD83D\uDE36"),
	FaceMedicalMask(R.drawable.emoticon_face_medical_mask, "\uD83D\uDE37", ":-&", ":&", ";o&", ":O&"),
	/**
	 * From Wave through Nerd, the constants carry only ASCII forms. getName therefore returns text
	 * such as ':-h' or '>:D<' (4 chars) rather than an escaped sequence.
	 */
	Wave(R.drawable.emoticon_wave_face, ":-h"),
	Hug(R.drawable.emoticon_hug_face, ">:D<"),
	Party(R.drawable.emoticon_party_face, "<:o)"),
	Applause(R.drawable.emoticon_applause_face, "=D>"),
	Rockon(R.drawable.emoticon_rock_on_face, "\\m/"),
	Eyepatch(R.drawable.emoticon_eyepatch_face, ":ar!"),
	Shhhhh(R.drawable.emoticon_shhhhh_face, ":-SS", ":SS", ":ss", ":-ss"),
	Nerd(R.drawable.emoticon_nerd_face, ":-B", ":B"),
	/**
	 * From here to the end, every constant except emoji_1f494 passes exactly one string.
	 * getKeywords returns a one-element array for them, and getName returns that same string.
	 */
	FaceOkGesture(R.drawable.emoticon_face_ok_gesture, "\uD83D\uDE46"),
	emoji_1f472(R.drawable.emoji_1f472, "\uD83D\uDC72"),
	emoji_1f473(R.drawable.emoji_1f473, "\uD83D\uDC73"),
	emoji_1f46e(R.drawable.emoji_1f46e, "\uD83D\uDC6E"),
	emoji_1f477(R.drawable.emoji_1f477, "\uD83D\uDC77"),
	emoji_1f482(R.drawable.emoji_1f482, "\uD83D\uDC82"),
	emoji_1f476(R.drawable.emoji_1f476, "\uD83D\uDC76"),
	emoji_1f466(R.drawable.emoji_1f466, "\uD83D\uDC66"),
	emoji_1f467(R.drawable.emoji_1f467, "\uD83D\uDC67"),
	emoji_1f468(R.drawable.emoji_1f468, "\uD83D\uDC68"),
	emoji_1f469(R.drawable.emoji_1f469, "\uD83D\uDC69"),
	emoji_1f474(R.drawable.emoji_1f474, "\uD83D\uDC74"),
	emoji_1f475(R.drawable.emoji_1f475, "\uD83D\uDC75"),
	emoji_1f471(R.drawable.emoji_1f471, "\uD83D\uDC71"),
	emoji_1f47c(R.drawable.emoji_1f47c, "\uD83D\uDC7C"),
	emoji_1f478(R.drawable.emoji_1f478, "\uD83D\uDC78"),
	emoji_1f638(R.drawable.emoji_1f638, "\uD83D\uDE38"),
	emoji_1f63a(R.drawable.emoji_1f63a, "\uD83D\uDE3A"),
	emoji_1f63b(R.drawable.emoji_1f63b, "\uD83D\uDE3B"),
	emoji_1f63d(R.drawable.emoji_1f63d, "\uD83D\uDE3D"),
	emoji_1f63c(R.drawable.emoji_1f63c, "\uD83D\uDE3C"),
	emoji_1f640(R.drawable.emoji_1f640, "\uD83D\uDE40"),
	emoji_1f63f(R.drawable.emoji_1f63f, "\uD83D\uDE3F"),
	emoji_1f639(R.drawable.emoji_1f639, "\uD83D\uDE39"),
	emoji_1f63e(R.drawable.emoji_1f63e, "\uD83D\uDE3E"),
	emoji_1f479(R.drawable.emoji_1f479, "\uD83D\uDC79"),
	emoji_1f47a(R.drawable.emoji_1f47a, "\uD83D\uDC7A"),
	emoji_1f648(R.drawable.emoji_1f648, "\uD83D\uDE48"),
	emoji_1f649(R.drawable.emoji_1f649, "\uD83D\uDE49"),
	emoji_1f64a(R.drawable.emoji_1f64a, "\uD83D\uDE4A"),
	emoji_1f480(R.drawable.emoji_1f480, "\uD83D\uDC80"),
	emoji_1f47d(R.drawable.emoji_1f47d, "\uD83D\uDC7D"),
	emoji_1f4a9(R.drawable.emoji_1f4a9, "\uD83D\uDCA9"),
	emoji_1f525(R.drawable.emoji_1f525, "\uD83D\uDD25"),
	emoji_2728(R.drawable.emoji_2728, "\u2728"),
	emoji_1f31f(R.drawable.emoji_1f31f, "\uD83C\uDF1F"),
	emoji_1f4ab(R.drawable.emoji_1f4ab, "\uD83D\uDCAB"),
	emoji_1f4a5(R.drawable.emoji_1f4a5, "\uD83D\uDCA5"),
	emoji_1f4a2(R.drawable.emoji_1f4a2, "\uD83D\uDCA2"),
	emoji_1f4a6(R.drawable.emoji_1f4a6, "\uD83D\uDCA6"),
	emoji_1f4a7(R.drawable.emoji_1f4a7, "\uD83D\uDCA7"),
	emoji_1f4a4(R.drawable.emoji_1f4a4, "\uD83D\uDCA4"),
	emoji_1f4a8(R.drawable.emoji_1f4a8, "\uD83D\uDCA8"),
	emoji_1f442(R.drawable.emoji_1f442, "\uD83D\uDC42"),
	emoji_1f440(R.drawable.emoji_1f440, "\uD83D\uDC40"),
	emoji_1f443(R.drawable.emoji_1f443, "\uD83D\uDC43"),
	emoji_1f445(R.drawable.emoji_1f445, "\uD83D\uDC45"),
	emoji_1f444(R.drawable.emoji_1f444, "\uD83D\uDC44"),
	emoji_1f44d(R.drawable.emoji_1f44d, "\uD83D\uDC4D"),
	emoji_1f44e(R.drawable.emoji_1f44e, "\uD83D\uDC4E"),
	emoji_1f44c(R.drawable.emoji_1f44c, "\uD83D\uDC4C"),
	emoji_1f44a(R.drawable.emoji_1f44a, "\uD83D\uDC4A"),
	emoji_270a(R.drawable.emoji_270a, "\u270A"),
	emoji_270c(R.drawable.emoji_270c, "\u270C"),
	emoji_1f44b(R.drawable.emoji_1f44b, "\uD83D\uDC4B"),
	emoji_270b(R.drawable.emoji_270b, "\u270B"),
	emoji_1f450(R.drawable.emoji_1f450, "\uD83D\uDC50"),
	emoji_1f446(R.drawable.emoji_1f446, "\uD83D\uDC46"),
	emoji_1f447(R.drawable.emoji_1f447, "\uD83D\uDC47"),
	emoji_1f449(R.drawable.emoji_1f449, "\uD83D\uDC49"),
	emoji_1f448(R.drawable.emoji_1f448, "\uD83D\uDC48"),
	emoji_1f64c(R.drawable.emoji_1f64c, "\uD83D\uDE4C"),
	emoji_1f64f(R.drawable.emoji_1f64f, "\uD83D\uDE4F"),
	emoji_261d(R.drawable.emoji_261d, "\u261D"),
	emoji_1f44f(R.drawable.emoji_1f44f, "\uD83D\uDC4F"),
	emoji_1f4aa(R.drawable.emoji_1f4aa, "\uD83D\uDCAA"),
	emoji_1f6b6(R.drawable.emoji_1f6b6, "\uD83D\uDEB6"),
	emoji_1f3c3(R.drawable.emoji_1f3c3, "\uD83C\uDFC3"),
	emoji_1f483(R.drawable.emoji_1f483, "\uD83D\uDC83"),
	emoji_1f46b(R.drawable.emoji_1f46b, "\uD83D\uDC6B"),
	emoji_1f46a(R.drawable.emoji_1f46a, "\uD83D\uDC6A"),
	emoji_1f46c(R.drawable.emoji_1f46c, "\uD83D\uDC6C"),
	emoji_1f46d(R.drawable.emoji_1f46d, "\uD83D\uDC6D"),
	emoji_1f48f(R.drawable.emoji_1f48f, "\uD83D\uDC8F"),
	emoji_1f491(R.drawable.emoji_1f491, "\uD83D\uDC91"),
	emoji_1f46f(R.drawable.emoji_1f46f, "\uD83D\uDC6F"),
	emoji_1f645(R.drawable.emoji_1f645, "\uD83D\uDE45"),
	emoji_1f481(R.drawable.emoji_1f481, "\uD83D\uDC81"),
	emoji_1f64b(R.drawable.emoji_1f64b, "\uD83D\uDE4B"),
	emoji_1f486(R.drawable.emoji_1f486, "\uD83D\uDC86"),
	emoji_1f487(R.drawable.emoji_1f487, "\uD83D\uDC87"),
	emoji_1f485(R.drawable.emoji_1f485, "\uD83D\uDC85"),
	emoji_1f470(R.drawable.emoji_1f470, "\uD83D\uDC70"),
	emoji_1f64e(R.drawable.emoji_1f64e, "\uD83D\uDE4E"),
	emoji_1f64d(R.drawable.emoji_1f64d, "\uD83D\uDE4D"),
	emoji_1f647(R.drawable.emoji_1f647, "\uD83D\uDE47"),
	emoji_1f3a9(R.drawable.emoji_1f3a9, "\uD83C\uDFA9"),
	emoji_1f451(R.drawable.emoji_1f451, "\uD83D\uDC51"),
	emoji_1f452(R.drawable.emoji_1f452, "\uD83D\uDC52"),
	emoji_1f45f(R.drawable.emoji_1f45f, "\uD83D\uDC5F"),
	emoji_1f45e(R.drawable.emoji_1f45e, "\uD83D\uDC5E"),
	emoji_1f461(R.drawable.emoji_1f461, "\uD83D\uDC61"),
	emoji_1f460(R.drawable.emoji_1f460, "\uD83D\uDC60"),
	emoji_1f462(R.drawable.emoji_1f462, "\uD83D\uDC62"),
	emoji_1f455(R.drawable.emoji_1f455, "\uD83D\uDC55"),
	emoji_1f454(R.drawable.emoji_1f454, "\uD83D\uDC54"),
	emoji_1f45a(R.drawable.emoji_1f45a, "\uD83D\uDC5A"),
	emoji_1f457(R.drawable.emoji_1f457, "\uD83D\uDC57"),
	emoji_1f3bd(R.drawable.emoji_1f3bd, "\uD83C\uDFBD"),
	emoji_1f456(R.drawable.emoji_1f456, "\uD83D\uDC56"),
	emoji_1f458(R.drawable.emoji_1f458, "\uD83D\uDC58"),
	emoji_1f459(R.drawable.emoji_1f459, "\uD83D\uDC59"),
	emoji_1f4bc(R.drawable.emoji_1f4bc, "\uD83D\uDCBC"),
	emoji_1f45c(R.drawable.emoji_1f45c, "\uD83D\uDC5C"),
	emoji_1f45d(R.drawable.emoji_1f45d, "\uD83D\uDC5D"),
	emoji_1f45b(R.drawable.emoji_1f45b, "\uD83D\uDC5B"),
	emoji_1f453(R.drawable.emoji_1f453, "\uD83D\uDC53"),
	emoji_1f380(R.drawable.emoji_1f380, "\uD83C\uDF80"),
	emoji_1f302(R.drawable.emoji_1f302, "\uD83C\uDF02"),
	emoji_1f484(R.drawable.emoji_1f484, "\uD83D\uDC84"),
	emoji_1f49b(R.drawable.emoji_1f49b, "\uD83D\uDC9B"),
	emoji_1f499(R.drawable.emoji_1f499, "\uD83D\uDC99"),
	emoji_1f49c(R.drawable.emoji_1f49c, "\uD83D\uDC9C"),
	emoji_1f49a(R.drawable.emoji_1f49a, "\uD83D\uDC9A"),
	emoji_2764(R.drawable.emoji_2764, "\u2764"),
	/**
	 * This is the only constant after Nerd with extra forms. getKeywords has length 4, and '\\Z/'
	 * is three chars once the backslash escape is read.
	 */
	emoji_1f494(R.drawable.emoji_1f494, "\uD83D\uDC94", "(u)", "(U)", "\\Z/"),
	emoji_1f497(R.drawable.emoji_1f497, "\uD83D\uDC97"),
	emoji_1f493(R.drawable.emoji_1f493, "\uD83D\uDC93"),
	emoji_1f495(R.drawable.emoji_1f495, "\uD83D\uDC95"),
	emoji_1f496(R.drawable.emoji_1f496, "\uD83D\uDC96"),
	emoji_1f49e(R.drawable.emoji_1f49e, "\uD83D\uDC9E"),
	emoji_1f498(R.drawable.emoji_1f498, "\uD83D\uDC98"),
	emoji_1f48c(R.drawable.emoji_1f48c, "\uD83D\uDC8C"),
	emoji_1f48b(R.drawable.emoji_1f48b, "\uD83D\uDC8B"),
	emoji_1f48d(R.drawable.emoji_1f48d, "\uD83D\uDC8D"),
	emoji_1f48e(R.drawable.emoji_1f48e, "\uD83D\uDC8E"),
	emoji_1f464(R.drawable.emoji_1f464, "\uD83D\uDC64"),
	emoji_1f465(R.drawable.emoji_1f465, "\uD83D\uDC65"),
	emoji_1f4ac(R.drawable.emoji_1f4ac, "\uD83D\uDCAC"),
	emoji_1f463(R.drawable.emoji_1f463, "\uD83D\uDC63"),
	/**
	 * The semicolon closes the constant list. The fields, constructor and methods must come after
	 * it.
	 */
	emoji_1f4ad(R.drawable.emoji_1f4ad, "\uD83D\uDCAD");	

	/**
	 * Set once in the constructor from an R.drawable id and returned unchanged by getCodePoint.
	 */
	private final int mResourceId;
	/**
	 * Holds the varargs array exactly as the constant passed it. Index 0 is what getName returns.
	 * Every constant above passes at least one string, so index 0 exists for each of them.
	 */
	private final String[] mRepresentations;
	
	/**
	 * Runs only during class initialisation, once per constant. The compiler builds a fresh array
	 * for each constant's varargs, so no two constants share an array. A constant added with no
	 * strings would get a zero-length array, and getName would then throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private People(final int resId, final String ...code) {
		mResourceId = resId;
		mRepresentations = code;
	}
	
	/**
	 * Returns the stored array itself, not a copy. Each constant is a single instance, so a write
	 * into the returned array changes what every later getKeywords and getName call sees for that
	 * constant.
	 */
	@Override
	public final String[] getKeywords() {
		return mRepresentations;
	}

	/**
	 * Returns the drawable resource id from the constructor's first argument, not a character
	 * value. For example, GrinningFace yields R.drawable.emoticon_grinning_face.
	 */
	@Override
	public final int getCodePoint() {
		return mResourceId;
	}

	/**
	 * Returns keyword 0, so reordering the strings on a constant changes its name. For example,
	 * swapping ':-h' with a second form on Wave would change what getName returns.
	 */
	@Override
	public final String getName() {
		return mRepresentations[0];
	}
}
