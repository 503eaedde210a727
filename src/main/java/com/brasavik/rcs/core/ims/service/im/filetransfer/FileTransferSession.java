/*
 * Carries one file over an MSRP session that SIP sets up. buildSessionContent writes the SDP offer
 * or answer, and completeSession opens the MSRP connection and, when this side sends, hands
 * sendFile to the IMS executor. The MSRP callbacks then write received chunks to the content's
 * file, turn delivery reports into progress, and end the session on the last chunk or on a
 * failure. The sender flag picks the direction and may differ from who sent the INVITE: an
 * incoming offer marked recvonly makes this side the sender. Callers set the transfer id, chat id,
 * tags and thumbnail before C() starts the session, and onStart closes MSRP and tells the
 * listeners the session ended.
 */
package com.brasavik.rcs.core.ims.service.im.filetransfer;

import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.im.InstantMessagingService;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.ims.protocol.msrp.MsrpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file transfer over MSRP (RFC 5547): the SDP names the file (file-selector), the transfer id
 * and, for a transfer that resumes, the range still to go (file-range). The side that sends
 * writes the file in chunks; the side that receives writes them to the content's URL and ends the
 * session once the file is whole.
 */
public class FileTransferSession extends ContentSharingTransferSession implements MsrpSession.MsrpEventListener {

	private static final Logger LOG = Logger.forClass(FileTransferSession.class.getCanonicalName());

	/**
	 * Feature tag of a file transfer
	 */
	public static final String FEATURE_TAG = "+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.ft\"";

	/**
	 * Picks the quoted name out of the file-selector; a quote ends the match, so name:"a.txt"
	 * yields a.txt.
	 */
	private static final Pattern SELECTOR_NAME = Pattern.compile("name:\"([^\"]*)\"");

	/**
	 * The type runs to the first space or semicolon, so type:image/jpeg size:10 yields image/jpeg.
	 */
	private static final Pattern SELECTOR_TYPE = Pattern.compile("type:([^\\s;]+)");

	/**
	 * Only digits are taken; when no size matches, the constructor uses 0.
	 */
	private static final Pattern SELECTOR_SIZE = Pattern.compile("size:(\\d+)");

	/**
	 * Holds the file path and what the SDP says of it; c() returns this same object.
	 */
	private final com.brasavik.rcs.core.b.d content;

	/**
	 * One MSRP session per transfer session, bound to the SIP interface's local address, with this
	 * object as its event listener; onStart closes it.
	 */
	private final MsrpSession msrp;

	/**
	 * Copy-on-write, so the notice loops below run over a snapshot while listeners are added or
	 * removed.
	 */
	private final CopyOnWriteArrayList<com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener> listeners = new CopyOnWriteArrayList<com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener>();

	/**
	 * Starts as the file transfer tag; a(String[]) or an incoming gsma-is INVITE replaces it, and
	 * isImageSharing searches it.
	 */
	private String[] featureTags = { FEATURE_TAG };

	/**
	 * Sent as the Contribution-ID header when set; an incoming INVITE's header fills it.
	 */
	private String chatId;

	private String thumbnailType;

	private byte[] thumbnail;

	/**
	 * True when this side sends the file
	 */
	private boolean sender;

	/**
	 * Set by a(RejectionReason) just before declining, and read back by l(); null otherwise.
	 */
	private volatile RejectionReason rejectionReason;

	/**
	 * Bytes written in this session only; it starts at 0 even when the transfer resumes partway
	 * through.
	 */
	private volatile long received;

	/**
	 * Set by the last chunk or by a report that reaches the size; once set, later failure,
	 * remote-end and cancel notices are skipped.
	 */
	private volatile boolean completed;

	/**
	 * Set by t() and ah(); onStart reads it to add the c() notice.
	 */
	private volatile boolean canceled;

	/**
	 * The incoming offer, kept so the answer can read the remote MSRP path; null for outgoing
	 * sessions.
	 */
	private String offerSdp;

	/**
	 * A transfer this side starts: it sends the content, unless a(false) makes it ask for the rest
	 * of a file it was receiving
	 */
	public FileTransferSession(InstantMessagingService parent, com.brasavik.rcs.core.b.d content, String remote) {
		super(parent, remote);
		this.content = content;
		// Outgoing sessions default to sending; a(false) or r() switches to receiving before the
		// start.
		this.sender = true;
		// The MSRP session exists from construction, but its port opens only in
		// buildSessionContent through listen().
		this.msrp = new MsrpSession(parent.getImsCore().getSipManager().getSipInterface().getLocalAddress(), this);
	}

	/**
	 * A transfer the other side offers
	 */
	public FileTransferSession(InstantMessagingService parent, SipRequest invite) {
		super(parent, invite);
		this.msrp = new MsrpSession(parent.getImsCore().getSipManager().getSipInterface().getLocalAddress(), this);
		String sdp = invite.getStackMessage().getContent();
		this.offerSdp = sdp;
		String selector = MsrpSession.getAttribute(sdp, "file-selector");
		// An offer with no file-selector becomes an empty string, so the matchers find nothing and
		// the defaults below apply.
		selector = selector == null ? "" : selector;
		Matcher name = SELECTOR_NAME.matcher(selector);
		Matcher type = SELECTOR_TYPE.matcher(selector);
		Matcher size = SELECTOR_SIZE.matcher(selector);
		// getName drops any directory part, so "dir/a.txt" gives a.txt and the file is created
		// directly in java.io.tmpdir.
		String fileName = name.find() ? new File(name.group(1)).getName() : "file";
		long fileSize = size.find() ? Long.parseLong(size.group(1)) : 0;
		com.brasavik.rcs.core.b.b file = new com.brasavik.rcs.core.b.b(
				new File(System.getProperty("java.io.tmpdir"), fileName).getPath(),
				type.find() ? type.group(1) : "application/octet-stream", fileSize);
		file.c(fileName);
		file.d(MsrpSession.getAttribute(sdp, "file-transfer-id"));
		String range = MsrpSession.getAttribute(sdp, "file-range");
		// Only the start of the range is parsed, and indexOf greater than 0 needs a character
		// before the dash, so "-100" is skipped; with file-range:1001-5000, 1001 and the selector
		// size go to file.a.
		if (range != null && range.indexOf('-') > 0) {
			try {
				file.a(Long.parseLong(range.substring(0, range.indexOf('-')).trim()), fileSize);
			} catch (NumberFormatException e) {
				// A bad range is only logged, and file.a is then not called.
				LOG.error("Bad file-range: " + range);
			}
		}
		this.content = file;
		// The offer states the other side's direction: recvonly there means this side sends, as
		// when a receiver asks for the rest of a file.
		this.sender = sdp != null && sdp.contains("a=recvonly");
		String contribution = invite.getHeader("Contribution-ID");
		this.chatId = contribution != null ? contribution.trim() : null;
		// String.valueOf turns an absent header into "null", so the check below never meets a
		// null.
		String tags = String.valueOf(invite.getHeader("Accept-Contact")) + String.valueOf(invite.getHeader("Contact"));
		// gsma-is in either header marks an image share; the tags then become the voice tag plus
		// the gsma-is tag, which makes isImageSharing return true.
		if (tags.contains("gsma-is")) {
			featureTags = new String[] { "+g.3gpp.cs-voice",
					"+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is\"" };
		}
	}

	// ---- what the callers set before the start

	/**
	 * @return a new transfer id
	 */
	public final String S() {
		// Draws a fresh random id; it is not stored here, so callers pass it to b(String).
		return MsrpSession.randomId(16);
	}

	/**
	 * Sets the transfer id, the same for each session that resumes the transfer.
	 */
	public final void b(String transferId) {
		// Passed to content.d, as the incoming constructor does with the offer's file-transfer-id.
		content.d(transferId);
	}

	/**
	 * Sets the feature tags of the INVITE (image share in a call).
	 */
	public final void a(String[] tags) {
		this.featureTags = tags;
	}

	/**
	 * Adds a thumbnail to the offer.
	 *
	 * @param url where the thumbnail is, not used: the data is sent
	 */
	public final void a(String contentType, String url, byte[] data) {
		this.thumbnailType = contentType;
		this.thumbnail = data;
	}

	/**
	 * Sets the chat the transfer belongs to (its Contribution-ID).
	 */
	public final void a(String chatId) {
		this.chatId = chatId;
	}

	/**
	 * @param sender true when this side sends the file, false when it asks for the rest of one it
	 *        was receiving
	 */
	public final void a(boolean sender) {
		this.sender = sender;
	}

	public final String getChatId() {
		return chatId;
	}

	public final boolean isImageSharing() {
		// Any tag containing gsma-is counts, whether it came from a(String[]) or from an incoming
		// INVITE.
		for (String tag : featureTags) {
			if (tag.contains("gsma-is")) {
				return true;
			}
		}
		return false;
	}

	// ---- what the callers do

	/**
	 * Starts a new transfer.
	 */
	public final void C() {
		// The listeners hear a() only after start() returns.
		start();
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.a();
		}
	}

	/**
	 * Resumes sending.
	 */
	public final void q() {
		// Fixes the direction that buildSessionContent writes as sendonly, then starts as C()
		// does.
		sender = true;
		C();
	}

	/**
	 * Resumes receiving: asks the other side for the rest of the file.
	 */
	public final void r() {
		// Fixes the direction that buildSessionContent writes as recvonly, then starts as C()
		// does.
		sender = false;
		C();
	}

	@Override
	public final void ai() {
		// Taken: the listeners hear the session set up, as the sender's do when it starts.
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.a();
		}
		accept();
	}

	@Override
	public final void ah() {
		// Marked before reject() so that onStart, when the session ends, also reports c().
		canceled = true;
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.m();
		}
		reject();
	}

	@Override
	public final void a(RejectionReason reason) {
		// Kept for l(), then the transfer is declined the same way ah() declines it.
		rejectionReason = reason;
		ah();
	}

	@Override
	public final RejectionReason l() {
		return rejectionReason;
	}

	/**
	 * Cancels the transfer.
	 */
	@Override
	public final void t() {
		// Same order as ah(): the flag, then m() to the listeners, then the session ends, after
		// which onStart reports c() unless the file had already completed.
		canceled = true;
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.m();
		}
		terminateSession();
	}

	/**
	 * Pauses the transfer: the session ends, the transfer may resume in a new one.
	 */
	@Override
	public final void s() {
		// Unlike t(), this leaves canceled false, so the end brings e() without c().
		terminateSession();
	}

	/**
	 * Stops a session that a new one replaces.
	 */
	@Override
	public final void D() {
		// Ends the session as s() does, with no cancel notice.
		terminateSession();
	}

	@Override
	public final void a(com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener) {
		// addIfAbsent keeps each listener once, so no listener hears a notice twice.
		listeners.addIfAbsent(listener);
	}

	@Override
	public final void b(com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener) {
		listeners.remove(listener);
	}

	// ---- what the callers read

	/**
	 * @return the contact of the other side
	 */
	@Override
	public final String U() {
		// Passes the remote contact through com.brasavik.rcs.core.ims.network.a.c.c, whereas T()
		// returns it unchanged.
		return com.brasavik.rcs.core.ims.network.a.c.c(getRemoteContact());
	}

	/**
	 * @return the URI of the other side
	 */
	@Override
	public final String T() {
		return getRemoteContact();
	}

	@Override
	public final com.brasavik.rcs.core.b.d c() {
		return content;
	}

	@Override
	public final String g() {
		return thumbnailType;
	}

	@Override
	public final byte[] h() {
		return thumbnail;
	}

	/**
	 * @return true when this side started the session
	 */
	@Override
	public final boolean N() {
		return isOutgoing();
	}

	@Override
	public final SessionState B() {
		return getSessionState();
	}

	/**
	 * @return true when an incoming transfer is new, false when it resumes one
	 */
	@Override
	public final boolean n() {
		// Only a content whose f() returns 0 counts as new.
		return content.f() == 0;
	}

	// ---- session

	@Override
	protected String[] getFeatureTags() {
		return featureTags;
	}

	@Override
	protected void prepareInvite(SipRequest invite) {
		// No Contribution-ID header is added when the transfer belongs to no chat.
		if (chatId != null) {
			invite.setHeader("Contribution-ID", chatId);
		}
	}

	@Override
	protected SipContent[] buildSessionContent() throws SessionPreparationException {
		try {
			// This side offers: MSRP listens first, so the port is open before the SDP is built
			// with setup actpass.
			if (isOutgoing()) {
				msrp.listen();
				// A missing name is sent as file.
				String name = content.d() == null ? "file" : content.d();
				// The range runs from one past f() to the size: with f() 1000 and size 5000 it
				// reads file-range:1001-5000, and a new transfer with f() 0 gives 1-5000.
				String[] attributes = {
						sender ? "sendonly" : "recvonly",
						"file-selector:name:\"" + name + "\" type:" + content.c() + " size:" + content.b(),
						"file-transfer-id:" + content.h(),
						"file-disposition:attachment",
						"file-range:" + (content.f() + 1) + "-" + content.b() };
				return SipContent.createSdpContent(msrp.buildSdp("actpass", content.c(), null, attributes));
			}
			// When answering, the offer's MSRP path is required; the answer says setup active, so
			// this side connects out in completeSession.
			String path = MsrpSession.getAttribute(offerSdp, "path");
			if (path == null) {
				throw new SessionPreparationException("No MSRP path offered", null);
			}
			msrp.setRemotePath(path);
			// The answer carries only the direction and the transfer id; the file-selector stays
			// the offer's.
			String[] attributes = { sender ? "sendonly" : "recvonly", "file-transfer-id:" + content.h() };
			return SipContent.createSdpContent(msrp.buildSdp("active", content.c(), null, attributes));
		} catch (IOException e) {
			// Only I/O failures are wrapped here; the missing path above throws its own error.
			throw new SessionPreparationException("Unable to open the MSRP port", e);
		}
	}

	@Override
	protected void completeSession() throws SessionCompletionException {
		// The listeners hear the session start before the MSRP connection is up: a receiver's
		// chunks may come at once, and a small file's end must not be heard before its start.
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.b();
			listener.j();
		}
		try {
			// The offerer listened, so it takes the path from the answer and waits for the other
			// side to connect, while the answerer connects out.
			if (isOutgoing()) {
				String path = MsrpSession.getAttribute(getRemoteSdp(), "path");
				if (path == null) {
					throw new SessionCompletionException("No MSRP path answered");
				}
				msrp.setRemotePath(path);
				msrp.accept(10000);
			} else {
				msrp.connect(10000);
			}
		} catch (IOException e) {
			throw new SessionCompletionException("MSRP connection failed: " + e.getMessage());
		}
		// Sending runs on the IMS executor so that completeSession returns at once; a receiver
		// instead waits for onChunkReceived.
		if (sender) {
			getImsCore().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					sendFile();
				}
			});
		}
	}

	private com.brasavik.rcs.core.ims.ImsCore getImsCore() {
		return getImsService().getImsCore();
	}

	/**
	 * Opens the file, skips the first f() bytes and hands the rest to MSRP in chunks; any I/O
	 * failure ends the session through transferFailed.
	 */
	private void sendFile() {
		InputStream in = null;
		try {
			in = new FileInputStream(content.getFile());
			long offset = content.f();
			long skipped = 0;
			// skip may move fewer bytes than asked, so it loops, and a result of 0 or less means
			// the file ended first; with f() 1000, skips of 600 and then 400 reach the offset.
			while (skipped < offset) {
				long n = in.skip(offset - skipped);
				if (n <= 0) {
					throw new IOException("File shorter than the offset");
				}
				skipped += n;
			}
			// A transfer with no id sends under a random message id.
			msrp.sendChunks(content.h() == null ? MsrpSession.randomId(16) : content.h(), content.c(), in, offset,
					content.b(), true);
		} catch (IOException e) {
			transferFailed(new ImsServiceSessionException(ImsServiceSessionException.SEND_ERROR, e.getMessage(), e));
		} finally {
			// The stream is closed on every path, and a failure to close is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.logError("Unable to close the file", e);
				}
			}
		}
	}

	@Override
	protected void onError(ImsServiceSessionException error) {
		// Codes of 300 and above go to a(int, String) and lower codes to
		// a(ImsServiceSessionException); for example 486 gives a(486, message).
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			if (error.getErrorCode() >= 300) {
				listener.a(error.getErrorCode(), error.getMessage());
			} else {
				listener.a(error);
			}
		}
	}

	@Override
	protected void onTerminatedByRemote() {
		// A receiver that completed has already ended the session on its last chunk, so a later
		// remote end adds no cancel notices.
		if (completed) {
			return;
		}
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.n();
			listener.d();
		}
	}

	@Override
	protected final void onStart() {
		// MSRP is closed first, whatever ended the session.
		msrp.close();
		// c() is heard only when this side cancelled or declined before completion; e() always
		// follows.
		if (canceled && !completed) {
			for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
				listener.c();
			}
		}
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.e();
		}
	}

	private void transferFailed(ImsServiceSessionException error) {
		// Failures after completion or after termination are dropped; otherwise terminateSession
		// runs before the listeners hear b(error).
		if (completed || getSessionState() == SessionState.TERMINATED) {
			return;
		}
		terminateSession();
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.b(error);
		}
	}

	// ---- MSRP

	@Override
	public final void onChunkReceived(String messageId, String contentType, long offset, byte[] data, long total, boolean last) {
		// A sender ignores incoming chunks.
		if (sender) {
			return;
		}
		try {
			// The file is opened for each chunk and written at the chunk's offset, so a transfer
			// can resume partway through the file.
			RandomAccessFile file = new RandomAccessFile(content.getFile(), "rw");
			try {
				file.seek(offset);
				file.write(data);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			transferFailed(new ImsServiceSessionException(ImsServiceSessionException.SESSION_ERROR, e.getMessage(), e));
			return;
		}
		// Counts this session's bytes: chunks of 2048 and then 952 report 2048, then 3000.
		received += data.length;
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			listener.a(received);
		}
		// The last chunk completes the transfer: k() is heard before terminateSession.
		if (last) {
			completed = true;
			for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
				listener.k();
			}
			terminateSession();
		}
	}

	@Override
	public final void onReportReceived(String messageId, int status, long delivered) {
		// A REPORT status of 300 or more fails the transfer.
		if (status >= 300) {
			transferFailed(new ImsServiceSessionException(status, "MSRP REPORT " + status));
			return;
		}
		for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
			// Progress subtracts f() to count this session's bytes: delivered 3000 with f() 1000
			// reports 2000.
			listener.a(delivered - content.f());
		}
		// Reaching the size marks completion once: with size 5000, a report of 5000 fires l(), and
		// later reports do not.
		if (delivered >= content.b() && !completed) {
			completed = true;
			for (com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener listener : listeners) {
				listener.l();
			}
		}
	}

	@Override
	public final void onTransferError(String messageId, int status, String reason) {
		// Every MSRP transfer error fails the session with its MSRP status and reason.
		transferFailed(new ImsServiceSessionException(status, "MSRP " + status + " " + reason));
	}

	@Override
	public final void onSessionClosed(boolean error) {
		// A clean close, or any close after completion, is not treated as a failure.
		if (error && !completed) {
			transferFailed(new ImsServiceSessionException(ImsServiceSessionException.SEND_ERROR, "MSRP connection lost"));
		}
	}
}
