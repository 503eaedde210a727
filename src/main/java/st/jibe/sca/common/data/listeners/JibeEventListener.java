/*
 * Event observer that is also told when the event manager connects.
 */
package st.jibe.sca.common.data.listeners;

import st.jibe.sdk.client.events.EventObserver;

public abstract class JibeEventListener extends EventObserver {

	public abstract void onJibeEventManagerConnected();

}
