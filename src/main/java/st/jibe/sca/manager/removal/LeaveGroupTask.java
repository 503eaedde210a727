/*
 * Runs CommunicationManager.leaveGroupChat on the application's network executor. When that
 * returns, it posts the callback to a Handler on the main looper, so the callback never runs on
 * the executor thread.
 */
package st.jibe.sca.manager.removal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.manager.CommunicationManager;

/**
 * Leaves a group chat off the main thread, keeping its history, and tells the callback on the
 * main thread once done.
 */
public final class LeaveGroupTask {

    /**
     * Told, on the main thread, that the group was left.
     */
    public interface LeaveGroupCallback {
        void onGroupLeft(long sessionId);
    }

    private final LeaveGroupCallback callback;
    private final long sessionId;
    private final Handler handler;

    public LeaveGroupTask(Context context, LeaveGroupCallback callback, long sessionId) {
        this.callback = callback;
        this.sessionId = sessionId;
        // Bound to the main looper whatever thread builds the task, so the post always lands on
        // the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                CommunicationManager.getInstance().leaveGroupChat(sessionId);
                // Posted only after leaveGroupChat returns; if that call throws, the callback is
                // never posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the group is still left.
                        if (callback != null) {
                            callback.onGroupLeft(sessionId);
                        }
                    }
                });
            }
        });
    }
}
