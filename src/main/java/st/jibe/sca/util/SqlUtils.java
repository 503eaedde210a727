/*
 * Builds parenthesized, comma-separated value lists for SQL IN clauses and holds account type name
 * lists. String entries are escaped and quoted with DatabaseUtils.sqlEscapeString, while long
 * entries are written as plain numbers.
 */
package st.jibe.sca.util;

import android.database.DatabaseUtils;

import java.util.Collection;

public final class SqlUtils {
	private static final String[] excludedAccountTypes = { "com.htc.android.pcsc", "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE",
				"com.sonyericsson.localcontacts", "vnd.sec.contact.phone" };
	
	public static final String[] simAccountTypes = { "com.android.contacts.sim", "com.anddroid.contacts.sim", "vnd.sec.contact.sim" };
	
	public static String toSqlLongList(Collection<Long> longCollection) {
		StringBuilder builder = new StringBuilder();
		appendLongList(builder, longCollection);
		return builder.toString();
	}
	
	public static void appendLongList(StringBuilder builder, Collection<Long> longCollection) {
		builder.append("( ");
		if (longCollection != null) {
			for (Long entry : longCollection) {
				builder.append(entry.longValue());
				builder.append(",");
			}
		}
		// Drops the trailing comma, so [5, 7] gives "( 5,7 )"; with a null or empty collection it
		// drops the space instead, giving "( )".
		builder.deleteCharAt(builder.length() - 1);
		builder.append(" )");
	}
	
	public static String toSqlStringList(Collection<String> stringCollection) {
		StringBuilder builder = new StringBuilder("( ");
		if (stringCollection != null) {
			for (String entry : stringCollection) {
				builder.append(DatabaseUtils.sqlEscapeString(entry));
				builder.append(",");
			}
		}
		// The same trimming as appendLongList: ["a"] gives "( 'a' )", and a null or empty
		// collection gives "( )".
		builder.deleteCharAt(builder.length() - 1);
		builder.append(" )");
		return builder.toString();
	}
}
