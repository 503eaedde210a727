/*
 * Fills the intent from a Contact during construction. It calls setup first and then addExtras, so
 * subclass overrides run before the subclass's own constructor body.
 */
package st.jibe.sca.intent;

import android.content.Intent;

import st.jibe.sca.jsc.dataprovider.model.Contact;

public abstract class AddContactIntent extends Intent {
    
    private Contact contact;
    
    public AddContactIntent(Contact contact) {
        this.contact = contact;
        configure();
    }
    
    private void configure() {
        setup();
        addExtras(contact);
    }
    
    public abstract void setup();
    
    public abstract void addExtras(Contact contact);
}
