/*
 * Checks that phone sub type 2 resolves through app resources to the label "Mobile", and that an
 * unknown id, 99, gives null.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailSubTypeTest {

    @Test
    public void subTypeResolvesItsLabelThroughTheAppResources() {
        PhoneContactDetailSubType type = PhoneContactDetailSubType.fromId(2);
        assertEquals("Mobile", RuntimeEnvironment.getApplication().getString(type.getLabelResId()));
        assertNull(PhoneContactDetailSubType.fromId(99));
    }
}
