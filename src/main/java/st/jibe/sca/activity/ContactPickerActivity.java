package st.jibe.sca.activity;

/**
 * The contact selector as a picker: opened by the contacts tab and the chat screen with the
 * "jibe.*" extras that ContactSelectorActivity reads (choice mode, joyn contacts only, the
 * maximum count, the group subject, whether a result is expected).
 */
public class ContactPickerActivity extends ContactSelectorActivity {
}
