package st.jibe.sca.jsc.dataprovider.observer;

/**
 * Receives a notification when the raw contacts have changed.
 */
public interface ChangeListener {
	
	/**
	 * Called for every change notification; selfChange is not passed on.
	 */
	public void onRawContactsChanged();
}
