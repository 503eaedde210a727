package st.jibe.sdk.locationsharing.ims;

import android.content.Context;

import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brivavex.rcs.core.ims.service.location.LocationService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.locationsharing.LocationSharingEngine;

/**
 * Pushes a location as a message of type {@link #CONTENT_TYPE} in the chat session with the user,
 * or in a group chat session.
 */
public class LocationSharingProvider implements ImsSessionListener {

    public static final String CONTENT_TYPE = "application/vnd.gsma.rcspushlocation+xml";

    private static final long SESSION_SETUP_TIMEOUT = 30000;

    private final Context context;

    private final LocationSharingEngine engine;

    private final LocationService locationService;

    private final MessagingService messagingService;

    private final ImsChatSessionProvider chatSessionProvider;

    public LocationSharingProvider(Context context, LocationSharingEngine engine, LocationService locationService,
                                   MessagingService messagingService, ImsChatSessionProvider chatSessionProvider) {
        this.context = context;
        this.engine = engine;
        this.locationService = locationService;
        this.messagingService = messagingService;
        this.chatSessionProvider = chatSessionProvider;
    }

    @Override
    public void onSessionAdded(ImsService service, ImsServiceSession session) {
        // Locations come in chat sessions; the location service opens no session of its own.
    }

    /**
     * Pushes in the latest chat session with the user; without one it starts one and pushes once
     * the user has joined it, answering code 9 when the session does not come up.
     */
    public LocationSharingResult pushLocation(String userId, LocationInformation location) {
        List<Long> sessions = chatSessionProvider.getSessionsByUser(userId);
        long sessionId;
        if (sessions.isEmpty()) {
            sessionId = chatSessionProvider.startChatSession(userId, null).getSessionId();
            if (!awaitEstablished(sessionId)) {
                return new LocationSharingResult(sessionId, userId, 9, "No chat session with " + userId);
            }
        } else {
            sessionId = sessions.get(sessions.size() - 1);
        }
        ChatSessionServiceResult result = chatSessionProvider.sendContent(sessionId, CONTENT_TYPE, encode(location));
        return new LocationSharingResult(sessionId, userId, result.getMessageId(), result.getCode(), result.getDescription());
    }

    /**
     * Waits, up to 30 seconds, while the session is being set up.
     */
    private boolean awaitEstablished(long sessionId) {
        long deadline = System.currentTimeMillis() + SESSION_SETUP_TIMEOUT;
        int state = chatSessionProvider.getSessionState(sessionId).getCode();
        while (state == ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHING && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            state = chatSessionProvider.getSessionState(sessionId).getCode();
        }
        return state == ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHED;
    }

    public LocationSharingResult[] pushLocationToGroup(long sessionId, LocationInformation location) {
        ChatSessionServiceResult result = chatSessionProvider.sendContent(sessionId, CONTENT_TYPE, encode(location));
        return new LocationSharingResult[]{
                new LocationSharingResult(sessionId, null, result.getMessageId(), result.getCode(), result.getDescription())};
    }

    /**
     * The location as a GSMA push-location document: a PIDF with a GML circle.
     */
    static byte[] encode(LocationInformation location) {
        String label = location.getLabel() == null ? "" : location.getLabel()
                .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rcsenvelope xmlns=\"urn:gsma:params:xml:ns:rcs:rcs:geolocation\""
                + " xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:gml=\"http://www.opengis.net/gml\""
                + " xmlns:gs=\"http://www.opengis.net/pidflo/1.0\">"
                + "<rcspushlocation label=\"" + label + "\"><gp:geopriv><gp:location-info>"
                + "<gs:Circle srsName=\"urn:ogc:def:crs:EPSG::4326\"><gml:pos>"
                + String.format(Locale.US, "%f %f", location.getLatitude(), location.getLongitude())
                + "</gml:pos><gs:radius uom=\"urn:ogc:def:uom:EPSG::9001\">"
                + String.format(Locale.US, "%f", location.getRadius())
                + "</gs:radius></gs:Circle></gp:location-info></gp:geopriv></rcspushlocation></rcsenvelope>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
