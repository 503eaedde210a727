/*
 * Subscription to the conference event package of one conference URI, keeping an insertion-ordered
 * map of its users keyed by entity URI. processNotify checks the NOTIFY, feeds its body to update,
 * answers it, then passes it to the listeners and the subscription state. update is synchronized
 * with the getters, so a reader sees the map only between NOTIFYs. The XML is read with regular
 * expressions, not a parser, so only the attributes and elements matched here have any effect.
 */
package com.brivavex.rcs.core.ims.events.conference;

import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceException;
import com.brasavik.rcs.logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Follows the users of a conference (a group chat) with a subscription to its conference event
 * package (RFC 4575): each NOTIFY carries the full state or the changes of the users.
 */
public class ConferenceEventSubscriber extends EventSubscription {

	private static final Logger LOG = Logger.forClass(ConferenceEventSubscriber.class.getCanonicalName());

	/**
	 * Matches a user element with or without content: group 1 holds its attributes, and group 3
	 * holds its body, or null for a self-closing tag. The lazy match stops at the first closing
	 * user tag.
	 */
	private static final Pattern USER = Pattern.compile("<user\\b([^>]*?)(/>|>(.*?)</user>)", Pattern.DOTALL);

	private static final Pattern ENTITY = Pattern.compile("entity=\"([^\"]*)\"");

	private static final Pattern STATE = Pattern.compile("state=\"([^\"]*)\"");

	private static final Pattern STATUS = Pattern.compile("<status>\\s*([\\w-]+)\\s*</status>");

	private static final Pattern DISPLAY = Pattern.compile("<display-text>([^<]*)</display-text>");

	/**
	 * Digits only, so a version attribute without digits is treated as absent.
	 */
	private static final Pattern VERSION = Pattern.compile("version=\"(\\d+)\"");

	private final Map<String, ConferenceParticipant> participants = new LinkedHashMap<String, ConferenceParticipant>();

	private final String selfUri;

	/**
	 * Version of the last applied document; starting at -1 lets a first document with version 0
	 * through.
	 */
	private long version = -1;

	public ConferenceEventSubscriber(ImsService service, String conferenceUri) {
		super(service, conferenceUri, "conference");
		setAcceptType("application/conference-info+xml");
		// Read once, so that update can mark this side's own entry.
		this.selfUri = service.getImsCore().getUserProfile().getPublicUri();
	}

	/**
	 * @return the users of the conference as last told
	 */
	public final synchronized List<ConferenceParticipant> getParticipants() {
		// A copy, so callers may iterate it while later NOTIFYs change the map.
		return new ArrayList<ConferenceParticipant>(participants.values());
	}

	/**
	 * @return true when a user other than this side is in the conference
	 */
	public final synchronized boolean hasActiveMembers() {
		// Only connected users count, and this side's own entry is skipped, so a conference
		// holding only this side gives false.
		for (ConferenceParticipant participant : participants.values()) {
			if (participant.isActive() && !participant.isSelf()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void processNotify(SipRequest notify) {
		String id;
		try {
			id = checkNotifyHeaders(notify);
		} catch (ImsServiceException e) {
			LOG.logError("Not a conference NOTIFY", e);
			return;
		}
		// An empty body changes nothing, but the NOTIFY is still answered and passed on.
		byte[] body = notify.getStackMessage().getRawContent();
		if (body != null && body.length > 0) {
			update(new String(body, StandardCharsets.UTF_8));
		}
		sendNotifyResponse(id);
		// Listeners get the raw body even when update dropped it for an old version.
		notifyListeners(notify.getContentType(), body);
		updateSubscriptionState(notify);
	}

	/**
	 * Reads a conference-info document: a full one replaces the users, a partial one changes them.
	 * NOTIFYs are taken on several threads, so one older than the last read is dropped.
	 */
	final synchronized void update(String xml) {
		int start = xml.indexOf("<conference-info");
		if (start >= 0) {
			// The root tag runs up to its first '>', so only the root's own attributes are
			// searched there.
			String root = xml.substring(start, xml.indexOf('>', start));
			Matcher number = VERSION.matcher(root);
			if (number.find()) {
				long received = Long.parseLong(number.group(1));
				// Equal or lower versions are dropped, e.g. after version 5, versions 5 and 3 are
				// ignored and 6 is applied. A document without a version is always applied.
				if (received <= version) {
					return;
				}
				version = received;
			}
			Matcher state = STATE.matcher(root);
			// Only a root state of full clears the map; partial or missing state merges into the
			// current users.
			if (state.find() && "full".equals(state.group(1))) {
				participants.clear();
			}
		}
		Matcher user = USER.matcher(xml);
		while (user.find()) {
			// A user without an entity attribute has no key and is skipped.
			Matcher entity = ENTITY.matcher(user.group(1));
			if (!entity.find()) {
				continue;
			}
			String uri = entity.group(1);
			Matcher userState = STATE.matcher(user.group(1));
			String inner = user.group(3) == null ? "" : user.group(3);
			// A user marked deleted is removed, even inside a full document.
			if (userState.find() && "deleted".equals(userState.group(1))) {
				participants.remove(uri);
				continue;
			}
			Matcher status = STATUS.matcher(inner);
			Matcher display = DISPLAY.matcher(inner);
			ConferenceParticipant previous = participants.get(uri);
			// Values a partial update leaves out keep their previous ones, and a new user without
			// a status starts as pending.
			String newStatus = status.find() ? status.group(1) : previous != null ? previous.getStatus() : "pending";
			String name = display.find() ? display.group(1) : previous != null ? previous.getDisplayName() : null;
			// The entry is replaced by a new immutable participant; putting an existing key keeps
			// its place in the insertion order.
			participants.put(uri, new ConferenceParticipant(uri, name, newStatus, SipUtils.compareUris(uri, selfUri)));
		}
	}
}
