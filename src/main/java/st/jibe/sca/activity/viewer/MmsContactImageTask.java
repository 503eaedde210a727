/*
 * Resolves the contact for an MMS slide through MmsUtils, so that ContactImageTask can load that
 * contact's photo.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;

import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.mms.model.MmsSlide;

public final class MmsContactImageTask extends ContactImageTask {
    private final MmsSlide mmsMessage;

    public MmsContactImageTask(ViewerPageFragment fragment, ImageCallback callback, MmsSlide mmsMessage) {
        super(fragment, callback);
        this.mmsMessage = mmsMessage;
    }

    @Override
    public final Contact loadContact(Context c) throws Exception {
        return MmsUtils.getContact(mmsMessage);
    }
}
