/*
 * Writes each Parcelable the engine and its clients exchange into a Parcel and reads it back with
 * its CREATOR, the way a Binder call does. It then checks that every field survives. Results are
 * compared through assertResult, events through Event.CREATOR, which may give back a subclass or a
 * plain Event, and data objects field by field or with equals. Every round trip goes through the
 * one helper roundTrip, so they all use the same flags and the same rewind.
 */
package st.jibe.sdk.client.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivavex.rcs.core.TerminationReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sdk.client.JibeServiceResult;
import st.jibe.sdk.client.call.CallEvent;
import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.chatsession.ChatSessionMessageEvent;
import st.jibe.sdk.client.chatsession.ChatSessionReportEvent;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.chatsession.GroupChatSessionEvent;
import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.chatsession.message.TextMessage;
import st.jibe.sdk.client.contacts.ContactsServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;
import st.jibe.sdk.client.ims.ImsEvent;
import st.jibe.sdk.client.ims.ImsRegistrationState;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.locationsharing.LocationSharingEvent;
import st.jibe.sdk.client.locationsharing.LocationSharingResult;
import st.jibe.sdk.client.presence.PresenceContent;
import st.jibe.sdk.client.presence.PresenceContentLink;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceServiceContentResult;
import st.jibe.sdk.client.presence.PresenceServiceResult;
import st.jibe.sdk.client.profile.RcsProfileServiceResult;
import st.jibe.sdk.client.utils.Content;
import st.jibe.sdk.client.videosharing.VideoSharingResult;

/**
 * Each Parcelable kind the engine and clients exchange, written to a Parcel and read back the way
 * a Binder call does.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Returns what the creator rebuilds from exactly the bytes value wrote, typed by the creator;
     * for events it gives Event, and the caller casts to the subclass it expects.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so without this rewind the
            // creator would read from past the written bytes.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // In finally, so the parcel goes back to the pool even when the creator throws.
            parcel.recycle();
        }
    }

    /**
     * A result counts as succeeded exactly when its code is 0, so for example code 106 with "in
     * conference" must report failure.
     */
    private static void assertResult(JibeServiceResult result, int code, String message) {
        assertEquals(code, result.getCode());
        assertEquals(message, result.getDescription());
        assertEquals(code == 0, result.succeeded());
    }

    @Test
    public void resultsKeepCodeMessageAndIds() {
        ChatSessionServiceResult chat = roundTrip(new ChatSessionServiceResult(7L, "m1", 106, "in conference"),
                ChatSessionServiceResult.CREATOR);
        assertResult(chat, 106, "in conference");
        assertEquals(7L, chat.getSessionId());
        assertEquals("m1", chat.getMessageId());

        CallServiceResult call = roundTrip(new CallServiceResult(3L, 0), CallServiceResult.CREATOR);
        // A call result built from an id and a code alone comes back with a null description,
        // while VideoSharingResult.createSuccess fills in "Success".
        assertResult(call, 0, null);
        assertEquals(3L, call.getSessionId());

        VideoSharingResult video = roundTrip(VideoSharingResult.createSuccess(4L), VideoSharingResult.CREATOR);
        assertResult(video, 0, "Success");
        assertEquals(4L, video.getSessionId());

        RcsProfileServiceResult profile = roundTrip(new RcsProfileServiceResult(18, "not set", 4, null),
                RcsProfileServiceResult.CREATOR);
        assertResult(profile, 18, "not set");
        assertEquals(4, profile.getId());

        FileTransferServiceResult transfer = roundTrip(new FileTransferServiceResult(5L, "+15550001", "m2", 3,
                "File too large"), FileTransferServiceResult.CREATOR);
        assertResult(transfer, 3, "File too large");
        assertEquals(5L, transfer.getSessionId());
        assertEquals("m2", transfer.getMessageId());

        LocationSharingResult location = roundTrip(new LocationSharingResult(6L, "+15550002", "m3", 0, null),
                LocationSharingResult.CREATOR);
        assertResult(location, 0, null);
        assertEquals("m3", location.getMessageId());

        assertResult(roundTrip(new PresenceServiceResult(403, "Forbidden"), PresenceServiceResult.CREATOR), 403,
                "Forbidden");
        assertResult(roundTrip(new ContactsServiceResult(12L, 0, null), ContactsServiceResult.CREATOR), 0, null);

        byte[] icon = {1, 2, 3};
        // The content's bytes and etag cross as well as its strings; the byte array is compared by
        // value, since it is a new array after reading.
        PresenceServiceContentResult content = roundTrip(new PresenceServiceContentResult(0,
                new PresenceContent("http://127.0.0.1/icon", "e1", "image/png", "portrait", icon)),
                PresenceServiceContentResult.CREATOR);
        assertResult(content, 0, null);
        assertEquals("e1", content.getContent().getEtag());
        assertArrayEquals(icon, content.getContent().getData());
    }

    @Test
    public void eventsComeBackAsTheirOwnClassOrAsPlainEvents() {
        UserInfo user = new UserInfo();
        user.setUserId("+15550003");
        user.setConnectionState(6);
        // Reading through the base Event.CREATOR still gives back GroupChatSessionEvent, together
        // with its nested UserInfo. The subclass is chosen from the parcel itself, not from the
        // creator used.
        Event group = roundTrip(new GroupChatSessionEvent(70020, 8L, 1L, user), Event.CREATOR);
        assertTrue(group instanceof GroupChatSessionEvent);
        // In every event here the category is the event code's leading digit: 70020 gives 7, 80001
        // gives 8, and 50006 gives 5.
        assertEquals(7, group.getCategory());
        assertEquals("+15550003", ((GroupChatSessionEvent) group).getUserId());
        assertEquals(6, ((GroupChatSessionEvent) group).getUser().getConnectionState());

        ChatSessionMessageEvent received = (ChatSessionMessageEvent) roundTrip(new ChatSessionMessageEvent(70050,
                9L, "+15550004", "m4", true, false, 1234L, "text/plain", "hi".getBytes(), "inst"), Event.CREATOR);
        assertEquals("m4", received.getMessageId());
        assertTrue(received.isGroupMessage());
        assertEquals("hi", received.getContentAsString());
        assertEquals(1234L, received.getTimestamp());

        ChatSessionReportEvent report = (ChatSessionReportEvent) roundTrip(new ChatSessionReportEvent(70090, 9L,
                "+15550004", "m5", 11), Event.CREATOR);
        assertEquals(11, report.getReport());
        assertEquals("m5", report.getMessageId());

        LocationSharingEvent location = (LocationSharingEvent) roundTrip(new LocationSharingEvent(80001, 10L, 0L,
                null), Event.CREATOR);
        // A null message id is written and read back as null rather than as an empty string.
        assertNull(location.getMessageId());
        assertEquals(8, location.getCategory());

        // Events with no fields of their own travel as plain events.
        Event call = roundTrip(new CallEvent(50006, 11L, 16L), Event.CREATOR);
        // CallEvent adds no fields of its own, so it comes back as exactly Event. Code, source,
        // info and category are still kept.
        assertSame(Event.class, call.getClass());
        assertEquals(50006, call.getEventCode());
        assertEquals(11L, call.getSource());
        assertEquals(16L, call.getInfo());
        assertEquals(5, call.getCategory());

        // The info long packs a total and a current value, as EventBusTest does with 100L << 32 |
        // 10. Here the total 1000 and the current 250 come back from both FileTransferEvent and
        // ImsEvent, which read the same packing.
        long progress = FileTransferEvent.createInfo(250L, 1000L);
        Event transfer = roundTrip(new FileTransferEvent(20012, 12L, progress), Event.CREATOR);
        assertEquals(1000L, FileTransferEvent.getTotal(transfer.getInfo()));
        assertEquals(250L, FileTransferEvent.getCurrent(transfer.getInfo()));
        assertEquals(1000, ImsEvent.getTotal(progress));
        assertEquals(250, ImsEvent.getCurrent(progress));
    }

    @Test
    public void dataKeepsItsFields() {
        byte[] preview = {9, 8};
        FileTransferInfo info = roundTrip(new FileTransferInfo(FileTransferServiceType.IMAGE_SHARE, "/sdcard/a.jpg",
                "image/jpeg", preview, "image/png"), FileTransferInfo.CREATOR);
        assertEquals(FileTransferServiceType.IMAGE_SHARE, info.getService());
        assertArrayEquals(preview, info.getPreviewData());
        // The copy drops only the preview; the original info keeps its preview data.
        assertNull(info.createCopyWithoutPreview().getPreviewData());

        LocationInformation location = new LocationInformation();
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setRadius(20);
        location.setLabel("Berlin");
        location.setPreview(new Content("image/png", preview));
        LocationInformation readLocation = roundTrip(location, LocationInformation.CREATOR);
        // LocationInformation is compared with equals after the trip; its preview, a Content
        // holding bytes, is checked separately by value.
        assertEquals(location, readLocation);
        assertArrayEquals(preview, readLocation.getPreview().getContent());

        PresenceData data = new PresenceData("sip:+15550005@127.0.0.1");
        data.setFreeText("away");
        data.setPortraitIconLink(new PresenceContentLink("http://127.0.0.1/icon", "e2"));
        data.setLocation(location);
        PresenceData readData = roundTrip(data, PresenceData.CREATOR);
        assertEquals("away", readData.getFreeText());
        assertEquals(data.getPortraitIconLink(), readData.getPortraitIconLink());
        assertEquals(location, readData.getLocation());

        GroupInfo group = new GroupInfo();
        group.setSubject("team");
        UserInfo user = new UserInfo();
        user.setUserId("+15550006");
        group.addUser(user);
        GroupInfo readGroup = roundTrip(group, GroupInfo.CREATOR);
        assertEquals("team", readGroup.getSubject());
        assertEquals("+15550006", readGroup.getUserById("+15550006").getUserId());
        assertNull(readGroup.getUserById("+15550007"));
        assertFalse(readGroup.isEmpty());

        // set replaces both the state and the reason. A state built with only a code, such as
        // 40100, reads back with a null reason.
        ImsRegistrationState state = new ImsRegistrationState(0);
        state.set(40102, TerminationReason.LOW_BATTERY);
        ImsRegistrationState readState = roundTrip(state, ImsRegistrationState.CREATOR);
        assertEquals(40102, readState.getState());
        assertEquals(TerminationReason.LOW_BATTERY, readState.getReason());
        assertNull(roundTrip(new ImsRegistrationState(40100), ImsRegistrationState.CREATOR).getReason());

        // The engine's state subclass answers the getters; the client reads a plain copy.
        FileTransferState transferState = roundTrip(new FileTransferState() {
            @Override
            public long getTransferId() {
                return 13L;
            }

            @Override
            public long getProgress() {
                return 40L;
            }

            @Override
            public boolean isCompleted() {
                return true;
            }
        }, FileTransferState.CREATOR);
        assertEquals(13L, transferState.getTransferId());
        assertEquals(40L, transferState.getProgress());
        assertTrue(transferState.isCompleted());
        // isCanceled was not overridden, so it is false before and after the trip.
        assertFalse(transferState.isCanceled());

        // Read through ChatMessage.CREATOR, a TextMessage keeps its text and message id.
        ChatMessage message = roundTrip(new TextMessage("hello", "m6"), ChatMessage.CREATOR);
        assertEquals("hello", message.getContentAsString());
        assertEquals("m6", message.getMessageId());
    }
}
