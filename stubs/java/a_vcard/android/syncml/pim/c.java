/*
 * Stand-in for a_vcard.android.syncml.pim.c of the android-vcard library (the a_vcard port of
 * Android's vCard code), which no registry serves: what the parser builds, the vCards of a text in
 * b, in file order.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** The parsed vCards. */
    public List<d> b = new ArrayList<d>();
}
