/*
 * Stand-in for a_vcard.android.syncml.pim.d of the android-vcard library (the a_vcard port of
 * Android's vCard code), which no registry serves: one parsed vCard, whose properties are in b in
 * file order.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class d {

    /** The properties of this vCard. */
    public List<a_2> b = new ArrayList<a_2>();
}
