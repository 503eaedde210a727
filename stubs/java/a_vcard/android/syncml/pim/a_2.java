/*
 * Stand-in for a_vcard.android.syncml.pim.a_2 of the android-vcard library (the a_vcard port of
 * Android's vCard code), which no registry serves: one property of a parsed vCard. The names are
 * the ones the app uses: a is the property name (upper case), b its value, f its TYPE parameters
 * in the order they appear.
 */
package a_vcard.android.syncml.pim;

import java.util.LinkedHashSet;
import java.util.Set;

public class a_2 {

    /** Property name, for example "TEL". */
    public String a;

    /** Property value, unfolded and decoded. */
    public String b;

    /** TYPE parameters, for example WORK and FAX of TEL;WORK;FAX. */
    public Set<String> f = new LinkedHashSet<String>();
}
