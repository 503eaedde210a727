/*
 * Turns the callbacks of one content-sharing transfer session into FileTransferEvent posts on the
 * EventBus, all tagged with the same transferId. It also keeps the shared ImsFileTransferState and
 * ImsFileTransferDatabase in step with the session. m(), n(), c() and d() only record who
 * cancelled, through the two flags on the state. The termination callbacks e(), b(exception) and
 * f() later read those flags to choose the info value they report. The progress callback a(long)
 * writes the received byte count into the state and the database, then posts a progress event. The
 * transferId is removed from the SessionRegistry at terminal points, with finally blocks making
 * sure this happens even if publishing throws.
 */
package st.jibe.sdk.filetransfer.ims;

import android.content.Context;
import android.util.Log;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.sharing.ContentSharingError;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.service.SessionRegistry;

public class FileTransferSessionListener implements com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener {

    private static final String TAG = FileTransferSessionListener.class.getCanonicalName();

    /**
     * The same object the provider keeps in its transfers map, so flags and progress set here are
     * what isResumeable and resumeTransfer later read.
     */
    private ImsFileTransferState state;
    /**
     * Serves both as the id on every published event and as the key removed from sessionRegistry.
     */
    private long transferId;
    private ImsFileTransferDatabase database;
    private SessionRegistry<?> sessionRegistry;
    private String remoteUserId;
    private CapabilityService chatMessageSender;
    private ContentSharingTransferSession session;
    private ContentSharingError contentSharingError;

    public FileTransferSessionListener(Context context,
                                       SessionRegistry<?> sessionRegistry,
                                       CapabilityService chatMessageSender,
                                       long transferId,
                                       ContentSharingTransferSession session,
                                       ImsFileTransferState state) {

        this.transferId = transferId;
        this.session = session;
        this.state = state;
        this.sessionRegistry = sessionRegistry;
        // Read once from the state's session at construction, so a later setSession on the state
        // does not change the user targeted by sendCompletionStatus.
        this.remoteUserId = ((ContentSharingTransferSession) state.getSession()).U();
        this.chatMessageSender = chatMessageSender;
        this.database = ImsFileTransferDatabase.getInstance(context);
    }

    @Override
    public final void c() {
        try {
            state.setCanceled(true);
            // The two cancel flags are kept mutually exclusive. The termination callbacks test
            // isCanceled before isCanceledByRemote.
            state.setCanceledByRemote(false);

            // When session.N() is true the info is 5. Otherwise only the NOT_ENOUGH_SPACE value of
            // session.l() maps to 20001, and every other value maps to 4.
            if (session.N()) {
                publishEvent(20003, 5L);
            } else {
                switch (session.l()) {
                    case NOT_ENOUGH_SPACE:
                        publishEvent(20003, 20001L);
                        break;

                    default:
                        publishEvent(20003, 4L);
                        break;
                }
            }
            sendCompletionStatus();
        } finally {
            // Runs even if publishing or the capability request throws, so the registry never
            // keeps an entry for this cancelled transfer.
            sessionRegistry.unregisterSession(transferId);
        }
    }

    @Override
    public final void d() {
        try {
            state.setCanceled(false);
            state.setCanceledByRemote(true);

            // Uses the same two info values as c(), but swapped: 4 when session.N() is true, 5
            // otherwise.
            if (session.N()) {
                publishEvent(20003, 4L);
            } else {
                publishEvent(20003, 5L);
            }
            sendCompletionStatus();
        } finally {
            sessionRegistry.unregisterSession(transferId);
        }
    }

    @Override
    public final void a() {
        publishEvent(20001, 0L);
    }

    @Override
    public final void b() {
        // A state whose db id is already positive is treated as stored, so repeated calls do not
        // insert a second row.
        if (state.getDbId() <= 0) {
            database.insert(state);
        }
        publishEvent(20002, 0L);
    }

    @Override
    public final void a(int status, String reason) {
        long error;
        // Maps the failure status to an event info value; for example 486 gives 4 and 408 gives 3.
        // Unlisted codes pass through unchanged, so 500 is reported with info 500. Only the
        // 486/603, 408/503 and 480/477 branches also call sendCompletionStatus.
        switch (status) {
            case 404:
                error = 1L;
                break;
            case 486:
            case 603:
                error = 4L;
                sendCompletionStatus();
                break;
            case 408:
            case 503:
                error = 3L;
                sendCompletionStatus();
                break;
            case 480:
            case 477:
                error = 2L;
                sendCompletionStatus();
                break;
            case 403:
                error = 2000L;
                break;
            case 406:
            case 488:
                error = 6L;
                break;
            default:
                error = status;
        }

        // On a resumed transfer the registry entry and stored row are kept, so the transfer can
        // still be found and retried.
        if (!state.isResume()) { //If it was a resume the state should stay
            sessionRegistry.unregisterSession(transferId);
            database.delete(state);
        }
        publishEvent(20003, error);
    }

    private void sendCompletionStatus() {
        chatMessageSender.requestCapabilities(remoteUserId, 0L);
    }

    @Override
    public final void a(ImsServiceSessionException exception) {
        // Unlike a(int, String), this always unregisters, even on a resume; only the database
        // delete depends on the resume flag.
        sessionRegistry.unregisterSession(transferId);

        if (!state.isResume()) { //If it was a resume the state should stay
            database.delete(state);
        }
        publishEvent(20003, exception.getErrorCode());
    }

    @Override
    public final void e() {
        try {
            sendCompletionStatus();

            // A completed transfer gets a single 20005 with info 0. Otherwise 20013 is posted
            // first, then 20005 with info 0 for a local cancel, 8 for a remote cancel and 106 when
            // neither flag is set.
            if (state.isCompleted()) {
                publishEvent(20005, 0L);
            } else {
                publishEvent(20013, 0L);
                if (state.isCanceled()) {
                    publishEvent(20005, 0L);
                } else if (state.isCanceledByRemote()) {
                    publishEvent(20005, 8L);
                } else {
                    publishEvent(20005, 106L);
                }
            }
        } finally {
            // An incomplete transfer stays registered after this callback.
            if (state.isCompleted()) {
                sessionRegistry.unregisterSession(transferId);
            }
        }
    }

    @Override
    public final void b(ImsServiceSessionException exception) {
        try {
            // 20013 is skipped once completed, but 20005 is always posted. When no cancel flag is
            // set, it falls back to the exception's error code.
            if (!state.isCompleted()) {
                publishEvent(20013, exception.getErrorCode());
            }
            if (state.isCanceled()) {
                publishEvent(20005, 0L);
            } else if (state.isCanceledByRemote()) {
                publishEvent(20005, 8L);
            } else {
                publishEvent(20005, exception.getErrorCode());
            }
            sendCompletionStatus();
        } finally {
            if (state.isCompleted()) {
                sessionRegistry.unregisterSession(transferId);
            }
        }
    }

    @Override
    public final void f() {
        try {
            if (!state.isCompleted()) {
                publishEvent(20013, 0L);
            }
            if (state.isCanceled()) {
                publishEvent(20005, 0L);
            } else if (state.isCanceledByRemote()) {
                publishEvent(20005, 8L);
            } else {
                publishEvent(20005, 106L);
            }
            sendCompletionStatus();
        } finally {
            if (state.isCompleted()) {
                sessionRegistry.unregisterSession(transferId);
            }
        }
    }

    @Override
    public final void h() {}

    @Override
    public final void b(int status, String reason) {}

    @Override
    public final void j() {
        if (!state.isResume()) { // Not reported on a resume
            // The event is suppressed when a resume re-establishes the session.
            publishEvent(20010, 0L);
        }
    }

    @Override
    public final void l() {
        // l() and k() behave identically: mark the transfer complete, announce it, and drop the
        // stored row so a later restore does not reload it.
        state.setComplete(true);
        publishEvent(20011, 0L);
        database.delete(state);
    }

    @Override
    public final void k() {
        state.setComplete(true);
        publishEvent(20011, 0L);
        database.delete(state);
    }

    @Override
    public final void m() {
        // Only records the cancel origin; the event is published later by whichever termination
        // callback follows.
        state.setCanceled(true);
        state.setCanceledByRemote(false);
    }

    @Override
    public final void n() {
        state.setCanceled(false);
        state.setCanceledByRemote(true);
    }

    @Override
    public final void i() {}

    @Override
    public final void g() {}

    @Override
    public final void a(ContentSharingError error) {
        // Keeps only the first error reported; later calls leave it unchanged.
        if (contentSharingError == null) {
            contentSharingError = error;
        }
    }

    @Override
    public final void a(long receivedSize) {
        // receivedSize counts from the resume offset, so with offset 1000 and receivedSize 500 the
        // stored progress is 1500.
        int receivedData = (int) (state.getOffset() + receivedSize);
        int totalSize = (int) state.getFileSize();
        state.setProgress(receivedData);
        Log.d(TAG, "Received data: " + receivedData + "/" + totalSize);
        // Every progress callback writes to the database, so the stored progress is what
        // resumeTransfer later restarts from.
        database.update(state);
        long progressInfo = FileTransferEvent.createInfo(receivedData, totalSize);
        FileTransferEvent progress = new FileTransferEvent(20012, transferId, progressInfo);
        // Sent through postProgress rather than post, unlike publishEvent.
        EventBus.getInstance().postProgress(progress);
    }

    /**
     * The parameter named state is the event state code and shadows the state field inside this
     * method.
     */
    private void publishEvent(int state, long info) {
        FileTransferEvent event = new FileTransferEvent(state, transferId, info);
        EventBus.getInstance().post(event);
    }
}
