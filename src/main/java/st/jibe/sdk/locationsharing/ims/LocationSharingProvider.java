/*
 * Carries location pushes over chat. pushLocation picks or starts a one-to-one session through the
 * ImsChatSessionProvider, and pushLocationToGroup sends straight into the given group session;
 * both send what encode builds and turn the ChatSessionServiceResult into a LocationSharingResult.
 * Incoming push locations take the static postReceived path, which checks the content type, parses
 * the body with decode and broadcasts it. encode and decode must stay in step, because decode
 * reads only the rcspushlocation label and the Circle element that encode writes.
 */
package st.jibe.sdk.locationsharing.ims;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brivavex.rcs.core.ims.service.location.LocationService;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Circle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.locationsharing.LocationSharingEngine;

/**
 * Pushes a location as a message of type {@link #CONTENT_TYPE} in the chat session with the user,
 * or in a group chat session; one received in a chat is posted as
 * st.jibe.intent.action.locationReceived.
 */
public class LocationSharingProvider implements ImsSessionListener {

    private static final String TAG = LocationSharingProvider.class.getCanonicalName();

    /**
     * On receipt this type is matched case-insensitively, so the sender's casing of it does not
     * matter.
     */
    public static final String CONTENT_TYPE = "application/vnd.gsma.rcspushlocation+xml";

    /**
     * Milliseconds: 30000 is the 30 seconds that awaitEstablished allows a new session.
     */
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
        // With several sessions the last element of the list is used. An empty list means there is
        // no session yet, so one is started.
        List<Long> sessions = chatSessionProvider.getSessionsByUser(userId);
        long sessionId;
        if (sessions.isEmpty()) {
            // A new session is polled by awaitEstablished before any content goes out. If it fails
            // or times out, the result carries code 9 and no message id.
            sessionId = chatSessionProvider.startChatSession(userId, null).getSessionId();
            if (!awaitEstablished(sessionId)) {
                return new LocationSharingResult(sessionId, userId, 9, "No chat session with " + userId);
            }
        } else {
            sessionId = sessions.get(sessions.size() - 1);
        }
        ChatSessionServiceResult result = chatSessionProvider.sendContent(sessionId, CONTENT_TYPE, encode(location));
        // The chat layer's message id, code and description are passed through unchanged, so a
        // failed send is reported with the chat session's codes.
        return new LocationSharingResult(sessionId, userId, result.getMessageId(), result.getCode(), result.getDescription());
    }

    /**
     * Waits, up to 30 seconds, while the session is being set up.
     */
    private boolean awaitEstablished(long sessionId) {
        // The deadline is on wall-clock time, so a clock change during the wait shortens or
        // lengthens it.
        long deadline = System.currentTimeMillis() + SESSION_SETUP_TIMEOUT;
        int state = chatSessionProvider.getSessionState(sessionId).getCode();
        // Polls every 100 ms only while the state is ESTABLISHING; any other state ends the loop
        // at once, so a session that has already failed returns false without waiting. Example: a
        // session up after 2.5 s takes about 25 polls.
        while (state == ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHING && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interruption,
                // then reports the session as not established.
                Thread.currentThread().interrupt();
                return false;
            }
            state = chatSessionProvider.getSessionState(sessionId).getCode();
        }
        // Running past the deadline while still ESTABLISHING also ends here and gives false.
        return state == ChatSessionServiceResult.CHATSESSION_STATE_ESTABLISHED;
    }

    /**
     * No lookup and no wait: the caller's group session id is used as given, and the single result
     * carries a null user.
     */
    public LocationSharingResult[] pushLocationToGroup(long sessionId, LocationInformation location) {
        ChatSessionServiceResult result = chatSessionProvider.sendContent(sessionId, CONTENT_TYPE, encode(location));
        return new LocationSharingResult[]{
                new LocationSharingResult(sessionId, null, result.getMessageId(), result.getCode(), result.getDescription())};
    }

    /**
     * Posts a push location received in a chat session as st.jibe.intent.action.locationReceived,
     * with the extras the app stores; a group chat's is tied to its session.
     *
     * @return false when the message is no push location, or one that cannot be read
     */
    public static boolean postReceived(Context context, InstantMessage message, long sessionId, String from,
                                       boolean group) {
        // A message of any other type is left untouched and reported as false.
        if (!CONTENT_TYPE.equalsIgnoreCase(message.getContentType())) {
            return false;
        }
        Intent intent = new Intent("st.jibe.intent.action.locationReceived");
        try {
            // The body is decoded before the other extras are added, so an unreadable body
            // produces no broadcast at all.
            intent.putExtra("jibe.intent.extra.location", decode(message.getContent()));
        } catch (Exception e) {
            Log.e(TAG, "Unreadable push location " + message.getMessageId(), e);
            return false;
        }
        intent.putExtra("jibe.intent.extra.userId", from);
        intent.putExtra("jibe.intent.extra.sessionid", sessionId);
        intent.putExtra("jibe.intent.extra.messageid", message.getMessageId());
        // For a group the session id is put twice, and only the associatedSessionId extra tells a
        // group push apart from a one-to-one push.
        if (group) {
            intent.putExtra("jibe.intent.extra.associatedSessionId", sessionId);
        }
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Reads what {@link #encode} writes: the label, the circle's centre and radius.
     */
    private static LocationInformation decode(byte[] document) throws Exception {
        LocationInformation location = new LocationInformation();
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing, getName returns local names, so the gp:, gs: and gml:
        // prefixes that encode writes do not affect the matching below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take it from the XML declaration, which encode writes as
        // UTF-8.
        parser.setInput(new ByteArrayInputStream(document), null);
        // Elements other than rcspushlocation and Circle are skipped. A document holding neither
        // gives a LocationInformation with its default fields rather than an error.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("rcspushlocation".equals(parser.getName())) {
                // getAttributeValue with a null namespace reads the unprefixed label attribute; a
                // missing label gives null.
                location.setLabel(parser.getAttributeValue(null, "label"));
            } else if ("Circle".equals(parser.getName())) {
                // Each Circle start tag overwrites latitude, longitude and radius, so with several
                // circles the last one wins.
                Circle circle = new Circle();
                circle.parse(parser);
                location.setLatitude(circle.getCenter().getLatitude());
                location.setLongitude(circle.getCenter().getLongitude());
                location.setRadius(circle.getRadius());
            }
        }
        return location;
    }

    /**
     * The location as a GSMA push-location document: a PIDF with a GML circle.
     */
    static byte[] encode(LocationInformation location) {
        // A null label becomes an empty attribute. The ampersand is replaced first so that the
        // entities added by the later replacements are not escaped a second time; these three
        // characters would otherwise end or corrupt the attribute.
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
        // The bytes are UTF-8 to match the encoding named in the XML declaration.
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
