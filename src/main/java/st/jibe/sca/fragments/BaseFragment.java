/*
 * Base fragment that opens an analytics session in onStart, closes it in onStop, and starts an
 * analytics transaction on each onResume, while tracking whether it is started or resumed.
 * Messages sent through its send methods go to a handler on the main looper, which calls onMessage
 * on the fragment; subclasses override onMessage to receive them. The handler holds the fragment
 * only through a weak reference, so a message that arrives after the fragment is gone is logged
 * and dropped.
 */
package st.jibe.sca.fragments;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import st.jibe.sca.util.Analytics;

/**
 * Base fragment class that provides message handling and other common
 * functionality.
 */
public class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class
        .getCanonicalName();

    private boolean started;
    private boolean resumed;

    /**
     * Static nested class, so queued messages reach the fragment only through the weak reference
     * and never keep it strongly reachable.
     */
    private static final class MessageHandler extends Handler {

        private WeakReference<BaseFragment> fragmentRef;

        public MessageHandler(final BaseFragment fragment) {
            // Bound to the main looper, so onMessage runs on the UI thread whichever thread sends
            // the message.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final BaseFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.w(TAG,
                    "Message will not be handled. Fragment doesn't exist anymore. "
                            + msg);
                return;
            }

            fragment.onMessage(msg);
        }
    }

    private Handler handler = new MessageHandler(this);

    @Override
    public void onStart() {
        super.onStart();
        Analytics.startSession(getActivity());
        started = true;
    }

    @Override
    public void onResume() {
        // The label carries the concrete subclass name, so each subclass gets its own transaction
        // name.
        Analytics.beginTransaction("onResume() ("
                + this.getClass().getCanonicalName() + ")");
        super.onResume();
        resumed = true;
    }

    /**
     * Set after super.onResume and cleared after super.onPause, so it reflects only this class's
     * own flag.
     */
    public final boolean isResumedState() {
        return resumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.endSession(getActivity());
        started = false;
    }

    protected void onMessage(final Message message) {
    }

    public final void sendUrgentMessage(final Object message) {
        // Always uses what code 1, and the message goes ahead of every message already queued.
        final Message msg = handler.obtainMessage(1, message);
        handler.sendMessageAtFrontOfQueue(msg);
    }

    public final void sendMessage(final int what, final Object message) {
        handler.obtainMessage(what, message).sendToTarget();
    }

    public final void sendMessageWithArg(final int what, final Object message,
        final int arg1) {
        final Message msg = handler.obtainMessage(what);
        msg.obj = message;
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    public final void sendEmpty(final int what) {
        handler.sendEmptyMessage(what);
    }

    public final Handler getHandler() {
        return handler;
    }

    public final boolean hasMessage(final int what) {
        return handler.hasMessages(what);
    }

}
