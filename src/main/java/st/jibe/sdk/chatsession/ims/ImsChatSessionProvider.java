/*
 * Bridges the SDK's chat session calls to IMS instant messaging sessions. The public methods turn
 * a user id or an SDK session id into a call on an InstantMessageSession and answer with a
 * ChatSessionServiceResult, while one SessionListener per session turns the session's callbacks
 * into EventBus events. Every session passes through resolveSessionId, which gives it an SDK id
 * once and, through addSession, stores it in the sessions map, registers it with the
 * MessagingService and the engine, and attaches the listener. onSessionEnded undoes those three
 * registrations. A sent one-to-one message sits in reportTimeouts from the moment it is sent until
 * a report, a failure or its timer takes it out.
 */
package st.jibe.sdk.chatsession.ims;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brasavik.rcs.core.ims.network.keepalive.AddressNormalizer;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsServiceException;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.SubscriptionListener;
import com.brasavik.rcs.core.ims.service.im.CpimMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brasavik.rcs.core.ims.service.im.InstantMessagingService;
import com.brivavex.rcs.core.ims.events.conference.ConferenceEventSubscriber;
import com.brivavex.rcs.core.ims.events.conference.ConferenceParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import st.jibe.sdk.chatsession.ChatSessionEngine;
import st.jibe.sdk.chatsession.ims.filter.MessageFilterRegistry;
import st.jibe.sdk.client.chatsession.ChatSessionEvent;
import st.jibe.sdk.client.chatsession.ChatSessionMessageEvent;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.GroupChatSessionEvent;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.service.ProviderRegistry;
import st.jibe.sdk.util.TaskScheduler;

/**
 * Chat sessions, one-to-one and group, over the IMS messaging service. Each session gets an id of
 * the SDK, registered with the MessagingService and bound to this provider in the engine; what
 * happens in it is posted as chat session events: 70001 started, 70030 message sent, 70031 failed,
 * 70032 displayed, 70035 delivered, 70037 no delivery report of a one-to-one message within the
 * provisioned timeout, 70050 received, 70070 is-composing, 70004 error and 70005 ended; a group
 * chat's members 70020 joined and 70021 left. An invitation is broadcast as
 * st.jibe.intent.action.incomingChatSession by the message filter this provider adds. A push
 * location received in a session is broadcast as st.jibe.intent.action.locationReceived instead
 * of 70050 (LocationSharingProvider).
 */
public class ImsChatSessionProvider {

    private static final String TAG = ImsChatSessionProvider.class.getCanonicalName();

    private final Context context;

    private final InstantMessagingService messagingManager;

    private final MessagingService messagingService;

    private final ChatSessionEngine engine;

    private final CapabilityService capabilityCache;

    /**
     * Every session known to the provider, keyed by SDK id. It is filled only by addSession and
     * emptied only by removeSession, so it holds the same ids that the MessagingService and the
     * engine were given. It is concurrent because a listener can remove an entry on session end
     * while callers look sessions up or restore walks the map.
     */
    private final Map<Long, InstantMessageSession> sessions = new ConcurrentHashMap<Long, InstantMessageSession>();

    /** Sent one-to-one messages waiting for their delivery report, by message id */
    private final Map<String, ScheduledFuture<?>> reportTimeouts = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    /**
     * Takes only messages that arrive with a session, that is, invitations. A standalone message
     * has a null session, so the filter returns false and later filters in the registry still get
     * to see it.
     */
    private final MessageFilterRegistry.MessageFilter invitationFilter = new MessageFilterRegistry.MessageFilter() {
        @Override
        public boolean filter(InstantMessage message, long sessionId, String from, InstantMessageSession session) {
            if (session == null) {
                return false;
            }
            broadcastInvitation(message, sessionId, from, session);
            return true;
        }
    };

    public ImsChatSessionProvider(Context context, InstantMessagingService messagingManager, MessagingService messagingService,
                                  ChatSessionEngine engine, CapabilityService capabilityCache) {
        this.context = context;
        this.messagingManager = messagingManager;
        this.messagingService = messagingService;
        this.engine = engine;
        this.capabilityCache = capabilityCache;
        // The registry is a single process-wide list, so filters added earlier get each invitation
        // first and can take it before this one.
        MessageFilterRegistry.getInstance().addFilter(invitationFilter);
    }

    /**
     * @return the SDK id of a session, given one on first sight
     */
    public synchronized long resolveSessionId(InstantMessageSession session) {
        // A session the MessagingService already knows keeps its id. Zero or a negative value
        // means it has none yet. The method is synchronized so that two callers resolving the same
        // new session cannot both generate an id and register it twice.
        long sessionId = messagingService.getChatSessionId(session);
        if (sessionId <= 0) {
            sessionId = ProviderRegistry.generateSessionId();
            // addSession registers the new id with the MessagingService, so the next call for this
            // session returns early above.
            addSession(sessionId, session);
        }
        return sessionId;
    }

    /**
     * Binds again, after the IMS module restarted, the sessions that are still going.
     */
    public synchronized void restore() {
        // Walks the provider's own map to bind the live sessions again. A TERMINATED session is
        // dropped from all three registrations instead; the map being concurrent is what lets
        // removeSession run during this walk.
        for (Map.Entry<Long, InstantMessageSession> entry : sessions.entrySet()) {
            if (entry.getValue().getSessionState() == SessionState.TERMINATED) {
                removeSession(entry.getKey());
            } else {
                messagingService.addChatSession(entry.getKey(), entry.getValue());
                engine.bindSession(entry.getKey(), this);
            }
        }
    }

    public ChatSessionServiceResult startChatSession(String userId, ChatMessage message) {
        String contact = AddressNormalizer.normalize(userId);
        // The first message, if there is one, is handed to the session when it is created rather
        // than sent later through sendContent.
        InstantMessageSession session = messagingManager.initiateChatSession(contact,
                message == null ? null : message.getContentAsString());
        // The id is resolved before start(), so the listener is attached before the session can
        // report anything. A session that is already RUNNING at that point gets its started event
        // from addSession.
        long sessionId = resolveSessionId(session);
        session.start();
        // With no first message there is no message id, and awaitReport then does nothing.
        String messageId = session.getFirstMessage() == null ? null : session.getFirstMessage().getMessageId();
        awaitReport(sessionId, session, messageId);
        // Success means only that the session was started. Whether the other side accepts it
        // arrives later as a started event or an error event.
        return new ChatSessionServiceResult(sessionId, messageId, 0);
    }

    public ChatSessionServiceResult startGroupChatSession(String[] userIds, ChatMessage message, String subject) {
        if (userIds == null || userIds.length == 0) {
            return new ChatSessionServiceResult(-1L, ChatSessionServiceResult.ERROR_NO_PARTICIPANTS, "No participants");
        }
        List<String> participants = new ArrayList<String>();
        for (String userId : userIds) {
            // Each address is normalized the same way as in the one-to-one path, so later lookups
            // compare like with like.
            participants.add(AddressNormalizer.normalize(userId));
        }
        try {
            GroupChatSession session = messagingManager.initiateGroupChatSession(participants, subject);
            long sessionId = resolveSessionId(session);
            String messageId = null;
            // Unlike the one-to-one case, the first message is sent in the session after it is
            // created. It gets no 70030 event and no delivery timer.
            if (message != null) {
                messageId = session.sendMessage(message.getContentType(), message.getContent());
            }
            return new ChatSessionServiceResult(sessionId, messageId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start a group chat", e);
            return new ChatSessionServiceResult(-1L, 1, e.getMessage());
        }
    }

    public ChatSessionServiceResult joinChatSession(long sessionId) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        // accept() is called whatever state the session is in. The outcome of the join reaches
        // clients only through the listener's events.
        session.accept();
        return new ChatSessionServiceResult(sessionId, 0);
    }

    public ChatSessionServiceResult endChatSession(long sessionId) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        // An incoming session still STARTING has not been answered yet, so it is refused. Any
        // other session, outgoing or already running, is torn down. This method does not remove
        // the session; removal happens in the listener's onSessionEnded.
        if (session.isIncoming() && session.getSessionState() == SessionState.STARTING) {
            session.reject();
        } else {
            session.terminateSession();
        }
        return new ChatSessionServiceResult(sessionId, 0);
    }

    public ChatSessionServiceResult addUserToChatSession(long sessionId, String userId) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        if (!(session instanceof GroupChatSession)) {
            return new ChatSessionServiceResult(sessionId, ChatSessionServiceResult.ERROR_NOT_A_CONFERENCE);
        }
        // Without a subscriber nothing can be checked, and the invitation goes out as asked.
        ConferenceEventSubscriber subscriber = ((GroupChatSession) session).c();
        if (subscriber != null) {
            for (ConferenceParticipant participant : subscriber.getParticipants()) {
                // Both addresses are normalized, so one user written in two forms counts as the
                // same user. A member who is no longer active can be invited again.
                if (participant.isActive()
                        && AddressNormalizer.normalize(participant.getUri()).equals(AddressNormalizer.normalize(userId))) {
                    return new ChatSessionServiceResult(sessionId, ChatSessionServiceResult.ERROR_USER_ALREADY_IN_CONFERENCE);
                }
            }
        }
        ((GroupChatSession) session).addParticipant(userId);
        return new ChatSessionServiceResult(sessionId, 0);
    }

    public ChatSessionServiceResult sendMessage(long sessionId, ChatMessage message) {
        // A null message throws a NullPointerException here instead of returning an error result.
        return sendContent(sessionId, message.getContentType(), message.getContent());
    }

    /**
     * Sends a content in a session and posts it as sent (70030).
     */
    public ChatSessionServiceResult sendContent(long sessionId, String contentType, byte[] content) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        try {
            String messageId = session.sendMessage(contentType, content);
            // Posted as sent as soon as sendMessage returns, before any report. The last argument
            // flags group sessions.
            EventBus.getInstance().post(new ChatSessionMessageEvent(70030, sessionId, session.getRemoteContact(),
                    messageId, session instanceof GroupChatSession));
            // The timer is started after the sent event is posted, so its 70037 always follows
            // 70030. For a group session it does nothing.
            awaitReport(sessionId, session, messageId);
            return new ChatSessionServiceResult(sessionId, messageId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Unable to send a message in session " + sessionId, e);
            return new ChatSessionServiceResult(sessionId, 1, e.getMessage());
        }
    }

    /**
     * @param type 0 is composing, anything else idle (the chat screen sends idle as 1)
     */
    public ChatSessionServiceResult sendIndicator(long sessionId, int type) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        try {
            // Only 0 means composing. For example, type 1 and type 2 both send idle.
            session.sendIsComposing(type == 0);
            return new ChatSessionServiceResult(sessionId, 0);
        } catch (Exception e) {
            return new ChatSessionServiceResult(sessionId, 1, e.getMessage());
        }
    }

    /**
     * Sends a delivery notification: in the session when it is going, else in pager mode to the
     * user.
     *
     * @param type 10, 11 and 12 displayed, anything else delivered
     */
    public ChatSessionServiceResult sendReport(String messageId, String userId, long sessionId, int type) {
        // For example, type 11 sends displayed, while type 9 or type 13 sends delivered.
        String status = (type >= 10 && type <= 12) ? CpimMessage.STATUS_DISPLAYED : CpimMessage.STATUS_DELIVERED;
        InstantMessageSession session = sessions.get(sessionId);
        try {
            // Only a RUNNING session carries the report. A session that is starting, has ended or
            // is unknown falls back to pager mode when a user id is given. With neither, the id is
            // reported unknown.
            if (session != null && session.getSessionState() == SessionState.RUNNING) {
                session.sendDeliveryReport(messageId, status);
            } else if (userId != null) {
                messagingManager.sendDeliveryReport(AddressNormalizer.normalize(userId), messageId, status);
            } else {
                return unknown(sessionId);
            }
            return new ChatSessionServiceResult(sessionId, messageId, 0);
        } catch (Exception e) {
            return new ChatSessionServiceResult(sessionId, messageId, 1, e.getMessage());
        }
    }

    public ChatSessionServiceResult getSessionState(long sessionId) {
        InstantMessageSession session = sessions.get(sessionId);
        if (session == null) {
            return unknown(sessionId);
        }
        // IDLE and STARTING both map to establishing. Any state other than those and RUNNING maps
        // to terminated.
        switch (session.getSessionState()) {
            case IDLE:
            case STARTING:
                return new ChatSessionServiceResult(sessionId, ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHING);
            case RUNNING:
                return new ChatSessionServiceResult(sessionId, ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHED);
            default:
                return new ChatSessionServiceResult(sessionId, ChatSessionServiceResult.CHATSESSION_STATE_TERMINATED);
        }
    }

    /**
     * @return the ids of the one-to-one sessions with a user, oldest first
     */
    public List<Long> getSessionsByUser(String userId) {
        String contact = AddressNormalizer.normalize(userId);
        List<Long> ids = new ArrayList<Long>();
        // Group sessions are skipped even when the user is one of their members. If the normalized
        // contact is null, the list stays empty.
        for (Map.Entry<Long, InstantMessageSession> entry : sessions.entrySet()) {
            InstantMessageSession session = entry.getValue();
            if (!(session instanceof GroupChatSession) && contact != null
                    && contact.equals(AddressNormalizer.normalize(session.getRemoteContact()))) {
                ids.add(entry.getKey());
            }
        }
        // Sorted by SDK id, because the map itself keeps no order.
        java.util.Collections.sort(ids);
        return ids;
    }

    public GroupInfo getGroupInfo(long sessionId) {
        InstantMessageSession session = sessions.get(sessionId);
        // An unknown id also gives null, since instanceof is false for a missing entry.
        if (!(session instanceof GroupChatSession)) {
            return null;
        }
        GroupChatSession group = (GroupChatSession) session;
        GroupInfo info = new GroupInfo();
        info.setSubject(group.getSubject());
        ConferenceEventSubscriber subscriber = group.c();
        if (subscriber != null) {
            // Every participant the subscriber lists is included, self and inactive ones too.
            // Their state is carried in each UserInfo.
            for (ConferenceParticipant participant : subscriber.getParticipants()) {
                info.addUser(toUserInfo(participant));
            }
        }
        // an invitation, or a chat joined before the focus told its members: the inviter, whom the
        // focus names in Referred-By
        String inviter = group.isIncoming() ? group.getDialogPath().getInvite().getHeader("Referred-By") : null;
        // The inviter is added only when no participant was found. For an outgoing group the
        // inviter is null, so the returned GroupInfo can be empty.
        if (info.isEmpty() && inviter != null) {
            UserInfo user = new UserInfo();
            user.setUserId(AddressNormalizer.normalize(inviter));
            info.addUser(user);
        }
        return info;
    }

    private static UserInfo toUserInfo(ConferenceParticipant participant) {
        UserInfo user = new UserInfo();
        user.setUserId(AddressNormalizer.normalize(participant.getUri()));
        user.setDisplayName(participant.getDisplayName());
        // A connection state of 1 means the participant is active, and 0 means it is not.
        // getGroupInfo and MemberListener both use this method, so both describe a member the same
        // way.
        user.setConnectionState(participant.isActive() ? 1 : 0);
        user.setOwnUser(participant.isSelf());
        return user;
    }

    private void addSession(final long sessionId, final InstantMessageSession session) {
        // The map entry goes in first, so any call that arrives with the new id once the engine
        // has it bound finds the session.
        sessions.put(sessionId, session);
        messagingService.addChatSession(sessionId, session);
        engine.bindSession(sessionId, this);
        SessionListener listener = new SessionListener(sessionId, session);
        session.addChatListener(listener);
        // If the real onSessionStarted callback arrives later as well, the listener's started flag
        // keeps 70001 from being posted twice.
        if (session.getSessionState() == SessionState.RUNNING) {
            // it started before it was given its id
            listener.onSessionStarted();
        }
    }

    private void removeSession(long sessionId) {
        sessions.remove(sessionId);
        // Undoes the registrations that addSession made, in the same order.
        messagingService.removeChatSession(sessionId);
        engine.unregisterSession(sessionId);
    }

    private void broadcastInvitation(InstantMessage message, long sessionId, String from, InstantMessageSession session) {
        Intent intent = new Intent("st.jibe.intent.action.incomingChatSession");
        intent.putExtra("jibe.intent.extra.sessionid", sessionId);
        // The sender is put, unnormalized, into both the userId extra and the phoneNumber extra.
        intent.putExtra("jibe.intent.extra.userId", from);
        intent.putExtra("jibe.intent.extra.phoneNumber", from);
        intent.putExtra("jibe.intent.extra.isConference", session instanceof GroupChatSession);
        // The message extras are left out when the invitation carried no message. Otherwise the
        // timestamp is the message's date, or the time of the broadcast when the message has no
        // date.
        if (message != null) {
            intent.putExtra("jibe.intent.extra.messageid", message.getMessageId());
            intent.putExtra("jibe.intent.extra.text", message.getText());
            intent.putExtra("jibe.intent.extra.content", message.getContent());
            intent.putExtra("jibe.intent.extra.contentType", message.getContentType());
            intent.putExtra("jibe.intent.extra.timestamp",
                    message.getDate() == null ? System.currentTimeMillis() : message.getDate().getTime());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Posts a sent one-to-one message as not delivered (70037) when no report of it comes within
     * the provisioned delivery report timeout.
     */
    private void awaitReport(final long sessionId, final InstantMessageSession session, final String messageId) {
        // Only one-to-one messages that have an id are timed, so group messages never get 70037.
        if (messageId == null || session instanceof GroupChatSession) {
            return;
        }
        // The timeout is read from provisioning at each send and is counted in seconds.
        int timeout = messagingManager.getImsModule().getConfig().getProvisioning().getDeliveryReportTimeout();
        reportTimeouts.put(messageId, TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Removing the entry is how a side claims it. If reportReceived removed it first,
                // the timer posts nothing. If the timer removed it first, the report that comes
                // afterwards still posts its own event, after 70037.
                if (reportTimeouts.remove(messageId) != null) {
                    EventBus.getInstance().post(new ChatSessionMessageEvent(70037, sessionId, session.getRemoteContact(),
                            messageId, false));
                }
            }
        }, timeout, TimeUnit.SECONDS));
    }

    private void reportReceived(String messageId) {
        // A null id is skipped because ConcurrentHashMap throws on a null key.
        ScheduledFuture<?> timeout = messageId == null ? null : reportTimeouts.remove(messageId);
        if (timeout != null) {
            // cancel(false) does not interrupt a timer that is already running. That run finds the
            // entry gone and posts nothing.
            timeout.cancel(false);
        }
    }

    private static ChatSessionServiceResult unknown(long sessionId) {
        return new ChatSessionServiceResult(sessionId, 9, "Session ID unknown.");
    }

    /**
     * Posts the members of a group chat that joined (70020) or left (70021), as the conference
     * NOTIFYs tell them.
     */
    private static final class MemberListener implements SubscriptionListener {

        private final long sessionId;

        /**
         * The members seen in the last NOTIFY, keyed by URI, leaving out self and inactive
         * members. It starts empty, so the first NOTIFY posts every active member as joined.
         */
        private final Map<String, UserInfo> active = new HashMap<String, UserInfo>();

        MemberListener(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public synchronized void onNotify(EventSubscription subscription, String contentType, byte[] content) {
            // Compares the subscriber's full participant list with the previous one. For example,
            // a previous set of {a, b} and a current set of {b, c} posts joined for c and left for
            // a. The left event carries the UserInfo from when that member was last seen. The
            // method is synchronized so that two NOTIFYs cannot interleave their comparisons.
            Map<String, UserInfo> now = new HashMap<String, UserInfo>();
            for (ConferenceParticipant participant : ((ConferenceEventSubscriber) subscription).getParticipants()) {
                if (participant.isActive() && !participant.isSelf()) {
                    now.put(participant.getUri(), toUserInfo(participant));
                    if (!active.containsKey(participant.getUri())) {
                        EventBus.getInstance().post(new GroupChatSessionEvent(70020, sessionId, toUserInfo(participant)));
                    }
                }
            }
            for (Map.Entry<String, UserInfo> gone : active.entrySet()) {
                if (!now.containsKey(gone.getKey())) {
                    EventBus.getInstance().post(new GroupChatSessionEvent(70021, sessionId, gone.getValue()));
                }
            }
            active.clear();
            active.putAll(now);
        }

        @Override
        public void onSubscriptionFailed(int statusCode, String reason) {
        }

        @Override
        public void onError(ImsServiceException exception) {
        }

        @Override
        public void onAborted() {
        }

        @Override
        public void onTerminated(ImsServiceException exception) {
        }
    }

    /**
     * Posts what happens in one session.
     */
    private final class SessionListener implements InstantMessageSession.ChatSessionListener {

        private final long sessionId;

        private final InstantMessageSession session;

        /**
         * Worked out once, since the kind of a session does not change.
         */
        private final boolean group;

        /**
         * Set by the first onSessionStarted, whether the session or addSession makes the call, so
         * 70001 is posted once. onSessionError reads it to tell a failed start from a later error.
         */
        private final AtomicBoolean started = new AtomicBoolean();

        /**
         * Built together with this listener, so each start hands the subscriber the same instance
         * and its active map keeps the membership between NOTIFYs.
         */
        private final MemberListener members;

        SessionListener(long sessionId, InstantMessageSession session) {
            this.sessionId = sessionId;
            this.session = session;
            this.group = session instanceof GroupChatSession;
            this.members = new MemberListener(sessionId);
        }

        private String contact() {
            return AddressNormalizer.normalize(session.getRemoteContact());
        }

        @Override
        public void onSessionStarted() {
            ConferenceEventSubscriber subscriber = group ? ((GroupChatSession) session).c() : null;
            // Only group sessions that have a subscriber get member events.
            if (subscriber != null) {
                subscriber.addListener(members);
            }
            if (!started.getAndSet(true)) {
                post(new ChatSessionEvent(70001, sessionId, 0L, contact()));
            }
        }

        @Override
        public void onMessageReceived(InstantMessage message) {
            long timestamp = message.getDate() == null ? System.currentTimeMillis() : message.getDate().getTime();
            // In a group the sender is read from each message. In a one-to-one session it is the
            // session's remote contact.
            String sender = group ? AddressNormalizer.normalize(message.getSender()) : contact();
            // When LocationSharingProvider takes the message it returns true, and the method
            // returns here, so a location is never posted as a message as well.
            if (LocationSharingProvider.postReceived(context, message, sessionId, sender, group)) {
                return;
            }
            post(new ChatSessionMessageEvent(70050, sessionId, sender, message.getMessageId(), group, false,
                    timestamp, message.getContentType(), message.getContent(), null));
        }

        @Override
        public void onDeliveryReport(String messageId, String status) {
            // Any report, even one with an unknown status, ends the wait for 70037. For example,
            // displayed posts 70032, delivered posts 70035, and any other status posts 70031.
            reportReceived(messageId);
            int code = CpimMessage.STATUS_DISPLAYED.equals(status) ? 70032
                    : CpimMessage.STATUS_DELIVERED.equals(status) ? 70035 : 70031;
            post(new ChatSessionMessageEvent(code, sessionId, contact(), messageId, group));
        }

        @Override
        public void onMessageFailed(String messageId, int status) {
            // A failure also cancels the delivery timer, so no 70037 follows the 70031.
            reportReceived(messageId);
            post(new ChatSessionMessageEvent(70031, sessionId, contact(), messageId, group));
        }

        @Override
        public void onIsComposing(String contact, boolean active) {
            // Here 1 means composing, the reverse of the type that sendIndicator takes, where 0
            // means composing.
            post(new ChatSessionEvent(70070, sessionId, active ? 1L : 0L, AddressNormalizer.normalize(contact)));
        }

        @Override
        public void onSessionTerminatedByRemote() {
        }

        @Override
        public void onSessionError(ImsServiceSessionException error) {
            // a session refused or not reached never carried the message its INVITE held
            if (!started.get() && session.isOutgoing() && session.getFirstMessage() != null) {
                // Going through onMessageFailed cancels the first message's timer and posts 70031
                // before the session error below.
                onMessageFailed(session.getFirstMessage().getMessageId(), error.getErrorCode());
            }
            post(new ChatSessionEvent(70004, sessionId, error.getErrorCode(), contact()));
        }

        @Override
        public void onSessionEnded() {
            // The session is removed before the event is posted, so a handler of 70005 that asks
            // about this id gets the unknown result. A group end event carries no contact.
            removeSession(sessionId);
            post(group ? new GroupChatSessionEvent(70005, sessionId) : new ChatSessionEvent(70005, sessionId, 0L, contact()));
        }

        private void post(ChatSessionEvent event) {
            EventBus.getInstance().post(event);
        }
    }
}
