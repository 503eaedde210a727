/*
 * Stand-in for a_vcard.android.syncml.pim.vcard.VCardException of the android-vcard library (the
 * a_vcard port of Android's vCard code), which no registry serves: a vCard that cannot be read or
 * written.
 */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public VCardException(String message) {
        super(message);
    }
}
