/*
 * Runs the lifetime of an IMS module inside an Android client. The constructor prepares storage,
 * the contact databases and the listeners, then runs a startup check that starts provisioning;
 * provisioning events post a handler message that builds the IMS module or reconfigures it. When
 * the module reports that it has started, the engine creates one provider per feature, registers
 * them with the shared service engines and starts contact discovery, call monitoring, keep-alive
 * and presence sharing; when the module stops, most of this is undone and status events are
 * posted. Incoming messages, sessions and capability results arrive through anonymous listeners,
 * which record the remote contact in the contact database before passing the item on.
 * Reconfiguration can come from an SMS, a system request or a termination reason, and ends in a
 * scheduled termination of the controller or in a new run of the startup check.
 */
package st.jibe.sdk.rcs;

import com.brasavik.rcs.platform.AndroidPlatform;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationAcknowledgement;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationListener;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationNotification;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationRequest;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationService;
import com.brivavex.rcs.core.ims.service.confirmation.SystemRequest;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.presence.PresenceService;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserService;
import com.brivavex.rcs.core.ims.service.presence.WatcherInfoService;
import com.brivavex.rcs.core.ims.service.location.LocationService;
import com.brivavex.rcs.core.ims.message.control.ControlMessageFilter;
import com.brivavex.rcs.core.ims.message.content.ContentMessageFilter;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.ConnectivityMonitor;
import com.brasavik.rcs.core.ims.network.keepalive.AddressNormalizer;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brasavik.rcs.core.ims.service.capability.CapabilityListener;
import com.brasavik.rcs.core.ims.service.capability.ImsCapabilityService;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageListener;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brasavik.rcs.core.ims.service.im.chat.OneToOneChatSession;
import com.brasavik.rcs.core.ims.service.sharing.ContentSharingListener;
import com.brasavik.rcs.core.ims.service.sharing.video.VideoSharingSession;
import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;
import com.brasavik.rcs.core.ims.service.MessagingService;
import com.brasavik.rcs.logging.Logger;
import com.brasavik.rcs.platform.file.FileStorage;
import com.brasavik.rcs.util.PhoneUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.chatsession.ims.filter.MessageFilterRegistry;
import st.jibe.sdk.client.contacts.ImsCapabilities;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.ims.ImsEvent;
import st.jibe.sdk.client.ims.ImsRegistrationState;
import st.jibe.sdk.filetransfer.http.HttpFileTransferProvider;
import st.jibe.sdk.filetransfer.ims.ImsFileTransferProvider;
import st.jibe.sdk.notifications.UserNotification;
import st.jibe.sdk.preferences.JoynPreferences;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.presence.ims.ContactStore;
import st.jibe.sdk.presence.ims.ImsPresenceManager;
import st.jibe.sdk.presence.ims.PresenceAutoSharer;
import st.jibe.sdk.presence.ims.PresenceListener;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.rcs.cache.CapabilitiesProvider;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.rcs.database.ContactDatabase2;
import st.jibe.sdk.rcs.keepalive.KeepAliveScheduler;
import st.jibe.sdk.rcs.orange.OrangeSetup;
import st.jibe.sdk.rcs.provisioning.ProvisioningListener;
import st.jibe.sdk.rcs.provisioning.RcsDataSmsReceiver;
import st.jibe.sdk.rcs.provisioning.RcsProvisioner;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.sync.service.JibeApplication;
import st.jibe.sdk.util.Analytics;
import st.jibe.sdk.videosharing.ims.VideoSharingSessionProvider;
import st.jibe.sdk.chat.ims.ChatProvider;
import st.jibe.sdk.call.mmtel.CallProvider;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;

/**
 * Receives connectivity changes and provisioning events itself; the other core callbacks go
 * through the listener fields below, which are attached to the IMS module in startIms.
 */
public class RcsEngine implements ConnectivityMonitor.ConnectivityListener, ProvisioningListener {
	private static final String LOG_TAG = RcsEngine.class.getCanonicalName();

	private Context context;

	/**
	 * Stays null until the first startIms with a configuration; later starts reuse this instance
	 * and only pass it the new configuration.
	 */
	private ImsModule imsModule;

	/**
	 * Created together with the IMS module, so it is null until startIms has built the module.
	 */
	private KeepAliveScheduler keepAliveScheduler;

	/**
	 * Starts at state 0 and is overwritten by every onImsEvent and by the module's start, stop and
	 * start-failure callbacks; getRegistrationState exposes this same instance.
	 */
	private ImsRegistrationState registrationState = new ImsRegistrationState(0);

	private ContactDatabase rcsDatabase;

	/**
	 * Wraps rcsDatabase; onStarted enables it only when a presence provider exists, and in that
	 * case it is started later by the presence listener.
	 */
	private ContactDatabase2 databaseHelper;

	/**
	 * Built in startIms; onStarted and onStopped call it without a null check, so they depend on
	 * startIms having created it before the module was built.
	 */
	private PhoneCallMonitor phoneCallMonitor;

	private ImsContactsDiscovery contactsDiscovery;

	private RcsProvisioner provisioningManager;


	/**
	 * Null until startIms has run; reconfigure and shutdown test for null because either can be
	 * called before the first IMS start.
	 */
	private RcsSdkController rcsServiceController;

	/**
	 * Receives every capability result or error, keyed by transaction id, and is handed to most
	 * providers so they can read capabilities.
	 */
	private CapabilityService capabilityCache;

	/**
	 * Created only when the configuration has services enabled; every use checks it for null.
	 */
	private PresenceAutoSharer presenceAutoSharer;

	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * the engine; startIms and handleStartup run on that thread when posted here.
	 */
	private Handler handler = new EngineHandler(this);

	/**
	 * Message 0 starts the IMS module, message 1 runs the startup check again.
	 */
	static final class EngineHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep the engine alive; once the engine has
		 * been collected, messages are dropped without effect.
		 */
		private final WeakReference<RcsEngine> engineRef;

		EngineHandler(RcsEngine engine) {
			this.engineRef = new WeakReference<>(engine);
		}

		@Override
		public void handleMessage(Message msg) {
			RcsEngine engine = engineRef.get();
			if (engine != null) {
				switch (msg.what) {
					case 0:
						engine.startIms();
						break;
					case 1:
						engine.handleStartup();
						break;
				}
			}
		}
	}

	/**
	 * Does not change any state; each SIP error response is logged and reported to analytics,
	 * wrapped in a throwable that carries the response's string form.
	 */
	private ImsModule.SipErrorListener sipErrorListener = new ImsModule.SipErrorListener() {
		@Override
		public void onSipError(SipResponse resp) {
			Log.w(LOG_TAG, "Received a SIP error response: " + resp);
			Analytics.logThrowable(new SipErrorResponseReceived(resp));
		}
	};

	private RcsDataSmsReceiver.SmsReconfigListener smsReconfigListener = new RcsDataSmsReceiver.SmsReconfigListener() {
		@Override
		public void onReconfigurationRequest(String from) {
			String logMessage = "Received a reconfiguration request via SMS for identity " + from;
			// Only an SMS whose sender matches this device's IMSI or the configured IMS username
			// starts a reconfiguration; any other sender is ignored.
			if(isOwnIdentity(from)) {
				reconfigure();
			}
		}

		@Override
		public void onOtherSms(String from) {
		}
	};

	private ImsModule.ImsModuleListener imsEventListener = new ImsModule.ImsModuleListener() {
		@Override
		public void onStopped(TerminationReason res) {
			String logMessage = "IMS module has stopped: " + res;
			if (res.isSipFailure()) {
				Analytics.logThrowable(new SipConnectionFailure(res));
			}
			// The state is updated before the teardown so that readers see code 40102 together
			// with the stop reason.
			registrationState.set(40102, res);
			unregisterProviders();
			contactsDiscovery.stop();
			databaseHelper.stop();
			phoneCallMonitor.stop();

			// Mirrors onStarted, which posts 40100 and a sticky 40106 with value 100; a stop posts
			// 40102 and the sticky 40106 with value 101.
			EventBus.getInstance().post(new ImsEvent(40102, 0L));
			EventBus.getInstance().postSticky(new ImsEvent(40106, 101L));

			// The scheduler is stopped only while it is probing; in any other state it is left as
			// is.
			if (keepAliveScheduler != null && keepAliveScheduler.isProbing()) {
				keepAliveScheduler.stop();
			}

			if (presenceAutoSharer != null) {
				presenceAutoSharer.stop();
			}
			// Only this reason leads to a new startup check; other stop reasons leave the engine
			// idle until a provisioning or connectivity event.
			if (res == TerminationReason.RECONFIGURATION_REQUIRED) {
				scheduleReconfigure();
			}
		}

		@Override
		public void onSuspended() {
			// Suspension only posts a status event; providers, discovery and monitors stay
			// registered and running.
			EventBus.getInstance().postSticky(new ImsEvent(40105, 0L));
		}

		@Override
		public void onStarted() {
			JoynPreferences.getInstance().initDefaults();
			registrationState.set(40100, TerminationReason.UNKNOWN);
			// Providers must be created before registration, because registerProviders passes them
			// to the engines without null checks; createProviders reuses instances left over from
			// an earlier start.
			createProviders();
			registerProviders();
			contactsDiscovery.start();
			phoneCallMonitor.start();
			EventBus.getInstance().post(new ImsEvent(40100, 0L));
			EventBus.getInstance().postSticky(new ImsEvent(40106, 100L));
			if (keepAliveScheduler != null) {
				keepAliveScheduler.start();
			}
			// With a presence provider, the database helper is enabled and started later by
			// presenceListener once presence is ready or has failed; without one it is disabled
			// and started at once.
			if (presenceProvider != null) {
				presenceProvider.restartInitThread();
				databaseHelper.setEnabled(true);
			} else {
				databaseHelper.setEnabled(false);
				databaseHelper.start();
			}
			// Runs after createProviders, which guarantees chatSessionProvider exists at this
			// point.
			chatSessionProvider.restore();
			if (httpFileTransferProvider != null) {
				httpFileTransferProvider.stop();
			}
		}

		@Override
		public void onStartFailed(TerminationReason res) {
			Log.e(RcsEngine.LOG_TAG, "IMS module could not be started: " + res);
			registrationState.set(40101, res);
			// Unlike the stop path, the event carries the reason's ordinal as a third argument so
			// subscribers can tell failures apart.
			EventBus.getInstance().post(new ImsEvent(40101, 0, res.ordinal()));
			EventBus.getInstance().postSticky(new ImsEvent(40106, 0, 101));
			if (res == TerminationReason.RECONFIGURATION_REQUIRED) {
				scheduleReconfigure();
			}
		}

		// Posts message 1 instead of calling handleStartup directly, so the startup check runs
		// later on the handler's thread and not inside the module callback.
		private void scheduleReconfigure() {
			handler.sendEmptyMessage(1);
		}
	};

	/**
	 * Handles three cases: a contact with chat support is stored with status 2 and its
	 * capabilities; an offline contact known in the network leaves the database untouched;
	 * anything else is stored with status 1 and no capabilities. Every case then publishes the
	 * result to the cache under the same transaction id.
	 */
	private CapabilityListener capabilityListener = new CapabilityListener() {
		@Override
		public void onCapabilitiesReceived(long transactionId, final String contact, final Capabilities capabilities) {
			String logMessage = "Received capabilities for " + contact + ": " + capabilities;
			if (capabilities.isChatSupported()) {
				saveCapabilities(contact, capabilities);
			} else if (!capabilities.isOnline() && capabilities.isKnownInNetwork()) {
				String message = "updated offline contact " + contact;
			} else {
				// explicitly mark a non-RCS contact
				String message = "updated non RCS contact " + contact;
				rcsDatabase.updateContact(contact, 1, null);
			}
			final ImsCapabilities imsCapabilities = new ImsCapabilities(capabilities);
			capabilityCache.publishCapabilities(transactionId, contact, imsCapabilities);
		}

		@Override
		public void onCapabilityError(long transactionId, String contact) {
			String logMessage = "update error for contact " + contact;
			capabilityCache.publishCapabilities(transactionId, contact, ImsCapabilities.NON_RCS_CONTACT_CAPABILITIES);
		}
	};

	private ContentSharingListener contentSharingListener = new ContentSharingListener() {
		@Override
		public void onStreamingInvitation(VideoSharingSession session) {
			// The contact is recorded even when no provider exists and the invitation is then
			// dropped.
			registerContact(session.getRemoteContact());
			if (videoSharingProvider == null) {
				Log.e(LOG_TAG, "no video sharing provider set! Returning");
				return;
			}

			String message = "handleContentSharingStreamingInvitation :" + session.getSessionId();
			videoSharingProvider.handleIncomingInvitation(session);
		}
	};

	private InstantMessageListener instantMessageListener = new InstantMessageListener() {
		@Override
		public void onMessageReceived(InstantMessage message) {
			// The sender is normalized first, so the database entry and the filters use the same
			// address form.
			String contact = AddressNormalizer.normalize(message.getSender());
			registerContact(contact);
			// A message caught by either the content filter or the control filter goes straight to
			// chatProvider. Only a message that passes both reaches the filter registry, with
			// session id 0 and no session; an exception there is logged and swallowed so the
			// listener keeps running.
			if (!ContentMessageFilter.isFiltered(message)) {
				if (!ControlMessageFilter.isFiltered(message)) {
					try {
						MessageFilterRegistry.getInstance().notifyFilters(message, 0, contact, null);
					} catch (Exception e) {
						Log.w(LOG_TAG, "Unable to process message " + message, e);
					}
				} else {
					chatProvider.handleMessage(message);
				}
			} else {
				chatProvider.handleMessage(message);
			}
		}

		@Override
		public void onSessionInvitation(InstantMessageSession session) {
			registerContact(session.getRemoteContact());

			if (chatSessionProvider != null) {
				// The session must be a OneToOneChatSession, otherwise the cast throws
				// ClassCastException; a null provider only logs the event.
				notifyFilters(session, chatSessionProvider.resolveSessionId((OneToOneChatSession) session));
			} else {
				Log.e(LOG_TAG, "Received a chat session, but chat session provider is null!");
			}
		}

		// Only the session's first message is checked; when the content filter catches it, no
		// filter is notified and the session is not handed on from here.
		private void notifyFilters(InstantMessageSession session, long sessionId) {
			InstantMessage firstMessage = session.getFirstMessage();
			if (!ContentMessageFilter.isFiltered(firstMessage)) {
				String from = session.getRemoteContact();
				try {
					MessageFilterRegistry.getInstance().notifyFilters(firstMessage, sessionId, from, session);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Unable to notify message filters: " + e.getMessage(), e);
				}
			}
		}

		@Override
		public void onFileTransferInvitation(ContentSharingTransferSession session) {
			registerContact(session.getRemoteContact());
			String message = "handleFileTransferInvitation :" + session.getSessionId();
			// Depends on createProviders having run in onStarted; the intent action and service
			// type are the only things that distinguish this from an image share.
			fileTransferProvider.handleIncomingSession(session, "st.jibe.intent.action.incomingFileTransfer", FileTransferServiceType.FILE_TRANSFER);
		}

		@Override
		public void onImageSharingInvitation(ContentSharingTransferSession session) {
			registerContact(session.getRemoteContact());
			String message = "handleImageSharingInvitation :" + session.getSessionId();
			fileTransferProvider.handleIncomingSession(session, "st.jibe.intent.action.incomingImageShare", FileTransferServiceType.IMAGE_SHARE);
		}

		@Override
		public void onGroupSessionInvitation(InstantMessageSession session) {
			registerContact(session.getRemoteContact());
			// Unlike the one-to-one case, a null provider drops a group invitation without
			// logging.
			if (chatSessionProvider != null) {
				notifyFilters(session, chatSessionProvider.resolveSessionId((GroupChatSession) session));
			}
		}
	};

	/**
	 * Turns each confirmation service callback into an activity intent; FLAG_ACTIVITY_NEW_TASK is
	 * required because the context is not necessarily an Activity, and SINGLE_TOP reuses an
	 * instance already on top of the task.
	 */
	private ConfirmationListener confirmationListener = new ConfirmationListener() {
		@Override
		public void onConfirmationRequest(ConfirmationRequest req) {
			Intent confirmationRequest = new Intent("st.jibe.intent.action.endUserConfirmationRequest");
			confirmationRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			confirmationRequest.putExtra("jibe.intent.extra.requestId", req.getRequestId());
			confirmationRequest.putExtra("jibe.intent.extra.subject", req.getSubject());
			confirmationRequest.putExtra("jibe.intent.extra.text", req.getText());
			confirmationRequest.putExtra("jibe.intent.extra.buttonPositive", req.getButtonPositive());
			confirmationRequest.putExtra("jibe.intent.extra.buttonNegative", req.getButtonNegative());
			confirmationRequest.putExtra("jibe.intent.extra.pinRequired", req.isPinRequired());
			confirmationRequest.putExtra("jibe.intent.extra.timeout", req.getTimeout());
			context.startActivity(confirmationRequest);
		}

		// A notification carries only a positive button, with no negative button, PIN or timeout
		// extras.
		@Override
		public void onNotificationRequest(ConfirmationNotification req) {
			Intent notificationRequest = new Intent("st.jibe.intent.action.endUserNotificationRequest");
			notificationRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationRequest.putExtra("jibe.intent.extra.requestId", req.getRequestId());
			notificationRequest.putExtra("jibe.intent.extra.subject", req.getSubject());
			notificationRequest.putExtra("jibe.intent.extra.text", req.getText());
			notificationRequest.putExtra("jibe.intent.extra.buttonPositive", req.getButtonPositive());
			context.startActivity(notificationRequest);
		}

		@Override
		public void onAcknowledgement(ConfirmationAcknowledgement ack) {
			Intent ackIntent = new Intent("st.jibe.intent.action.endUserConfirmationAck");
			ackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ackIntent.putExtra("jibe.intent.extra.requestId", ack.getRequestId());
			ackIntent.putExtra("jibe.intent.extra.subject", ack.getSubject());
			ackIntent.putExtra("jibe.intent.extra.text", ack.getText());
			context.startActivity(ackIntent);
		}

		@Override
		public void onSystemRequest(SystemRequest request) {
			// Only HTTP reconfiguration requests are acted on; every other request type is
			// ignored.
			switch (request.getType()) {
				case HTTP_RECONFIGURATION: {
					reconfigure();
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Readiness and failure lead to the same action, so the database helper starts whether or not
	 * presence initialisation succeeded.
	 */
	private PresenceListener presenceListener = new PresenceListener() {
		@Override
		public void onPresenceReady() {
			refreshPresence();
		}

		@Override
		public void onPresenceFailed() {
			refreshPresence();
		}

		private void refreshPresence() {
			if (presenceAutoSharer != null) {
				presenceAutoSharer.start(presenceProvider);
			}
			databaseHelper.start();
		}
	};

	/**
	 * Each provider is created once by createProviders and kept for later IMS starts; all are null
	 * before the first onStarted.
	 */
	private VideoSharingSessionProvider videoSharingProvider;
	private ImsChatSessionProvider chatSessionProvider;
	private ChatProvider chatProvider;
	private ImsFileTransferProvider fileTransferProvider;
	private HttpFileTransferProvider httpFileTransferProvider;
	private CallProvider callProvider;
	private ImsPresenceManager presenceProvider;
	private LocationSharingProvider locationSharingProvider;

	/**
	 * Platform initialisation comes first because the objects built after it use the platform
	 * layer. Failures while creating the storage directories are only logged, so construction goes
	 * on and ends with the startup check, which starts provisioning at once if the SDK is enabled.
	 */
	public RcsEngine(Context context) {
		this.context = context;
		AndroidPlatform.init(this.context);
		provisioningManager = new RcsProvisioner(context, this);
		rcsDatabase = ContactDatabase.getInstance();
		databaseHelper = new ContactDatabase2(context, rcsDatabase);
		contactsDiscovery = new ImsContactsDiscovery(context, rcsDatabase, databaseHelper);

		capabilityCache = new CapabilityService(rcsDatabase);

		ConnectivityMonitor.getInstance().addListener(this);
		RcsDataSmsReceiver.getInstance().addListener(smsReconfigListener);
		try {
			OrangeSetup.init(this.context);

			createDirectory(FileStorage.getInstance().getRootDirectory());
			createDirectory(FileStorage.getInstance().getCacheDirectory());
			createDirectory(FileStorage.getInstance().getLogDirectory());
		} catch (Exception e) {
			Log.e(RcsEngine.LOG_TAG, "Unable to create IMS core", e);
		}

		// The log prefix depends on whether the client runs in standalone mode.
		if (JibeApplication.isStMode()) {
			Logger.setPrefix("[RCS_STANDALONE]");
		} else {
			Logger.setPrefix("[RCS_SDK-SERVICE]");
		}
		this.handleStartup();
	}

	/**
	 * The broadcast and the invalidated configuration come first, so the following termination or
	 * startup check works from a fresh provisioning cycle.
	 */
	private void reconfigure() {
		sendReconfigurationBroadcast();
		provisioningManager.invalidateConfig();
		// rcsServiceController is only set after startIms has run. Before the first IMS start the
		// startup check is run again instead.
		if (rcsServiceController != null) {
			rcsServiceController.scheduleTermination(TerminationReason.RECONFIGURATION_REQUIRED);
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	private void sendReconfigurationBroadcast() {
		Intent broadcast = new Intent("st.jibe.intent.action.rcsReconfiguration");
		context.sendBroadcast(broadcast);
	}

	/**
	 * Synchronized with shutdown so that a start and a shutdown cannot interleave. The first call
	 * with a configuration builds the module and attaches every listener; later calls only pass
	 * the new configuration. Both paths then refresh capability settings and the capability
	 * provider and have the controller register and schedule an update.
	 */
	private synchronized void startIms() {
		RcsConfiguration configuration = provisioningManager.getConfig();
		// Without a configuration nothing changes, including an existing module; the next
		// provisioning event will try again.
		if (configuration == null) {
			Log.e(LOG_TAG, "No configuration available, RCS not started");
			return;
		}
		if (imsModule == null) {
			SdkState sdkState = SdkState.getInstance();
			String operatorId = sdkState.getCachedOperatorId();
			// A cached operator id wins; only an empty one is resolved from the configured
			// identity.
			if (TextUtils.isEmpty(operatorId)) {
				operatorId = sdkState.resolveOperator(configuration.getIdentity());
			}
			imsModule = new ImsModule(imsEventListener, operatorId, configuration);

			imsModule.getContentSharingManager().addListener(contentSharingListener);
			imsModule.getMessagingManager().addListener(instantMessageListener);
			final ImsCapabilityService capabilityService = imsModule.getCapabilityService();
			capabilityService.addListener(capabilityListener);

			imsModule.getService(ConfirmationService.class).addListener(confirmationListener);
			contactsDiscovery.attach(imsModule);
			capabilityCache.setImsModule(imsModule);

			/* Phone Call Monitor */
			phoneCallMonitor = new PhoneCallMonitor(context, capabilityService, rcsDatabase);
			/* RCS Controller (SDK) */
			rcsServiceController = new RcsSdkController(imsModule);
			keepAliveScheduler = new KeepAliveScheduler(imsModule);
			imsModule.addListener(sipErrorListener);
			// The presence identity and the auto sharer are set up only when services are enabled,
			// which is why presenceAutoSharer can stay null.
			if (configuration.getServices().isEnabled()) {
				final ContactStore instance = ContactStore.getInstance();
				final String userUuid = imsModule.getConfig().getIdentity();
				instance.setLocalIdentity(userUuid);
				ContactStore.getInstance().setLocalIdentity(userUuid);
				presenceAutoSharer = new PresenceAutoSharer(databaseHelper);
			}
		} else {
			imsModule.updateConfiguration(configuration);
		}
		// Runs on every start, so updated capability settings take effect without rebuilding the
		// module.
		contactsDiscovery.updateSettings(configuration.getCapabilitySettings());
		imsModule.getCapabilityService().setProvider(new CapabilitiesProvider(context, configuration));
		rcsServiceController.register();
		rcsServiceController.scheduleUpdate();
	}

	/**
	 * Stops local helpers first, then asks the controller to terminate with SHUTDOWN and
	 * unregisters it. Fields are not cleared, so imsModule and the providers keep their references
	 * afterwards.
	 */
	public synchronized void shutdown() {
		if (phoneCallMonitor != null) {
			phoneCallMonitor.stop();
		}
		provisioningManager.stop();
		databaseHelper.stop();
		contactsDiscovery.stop();
		capabilityCache.shutdown();
		if (rcsServiceController != null) {
			rcsServiceController.scheduleTermination(TerminationReason.SHUTDOWN);
			rcsServiceController.unregister();
		}
	}

	public ImsModule getImsModule() {
		return imsModule;
	}

	public RcsSdkController getRcsServiceController() {
		return rcsServiceController;
	}

	/**
	 * Does nothing when already registered or when the SDK is disabled; otherwise provisioning
	 * starts and later reports back through onImsEvent.
	 */
	private void handleStartup() {
		if (isImsRegistered()) {
			return;
		}
		boolean sdkEnabled = SdkState.getInstance().isSdkEnabled();
		if (!sdkEnabled) {
			return;
		}
		provisioningManager.start();
	}

	public RcsProvisioner getProvisioningManager() {
		return provisioningManager;
	}

	public boolean isImsRegistered() {
		// Returns false instead of throwing while the module or its registration manager does not
		// yet exist.
		return imsModule != null && imsModule.getRegistrationManager() != null && imsModule.getRegistrationManager().isRegistered();
	}

	public ImsRegistrationState getRegistrationState() {
		return registrationState;
	}

	public CapabilityService getCapabilityCache() {
		return capabilityCache;
	}

	/**
	 * An existing path is left unchanged; mkdirs also creates missing parent directories.
	 */
	private static void createDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Each provider is created only when its field is null, so repeated starts reuse them, but
	 * fileTransferProvider.restore runs on every start. chatSessionProvider is created before
	 * locationSharingProvider, which takes it as an argument. Presence needs enabled services and
	 * a module presence manager, and HTTP file transfer needs a non-empty transfer URL in the
	 * provisioning data.
	 */
	private void createProviders() {
		com.brasavik.rcs.core.ims.service.MessagingService messagingService = imsModule.getService(com.brasavik.rcs.core.ims.service.MessagingService.class);
		ServiceEngines serviceEngines = ServiceEngines.getInstance();
		if (videoSharingProvider == null) {
			videoSharingProvider = new VideoSharingSessionProvider(context, imsModule.getContentSharingManager(), serviceEngines.getVideoSharingEngine(), capabilityCache);
		}
		if (chatSessionProvider == null) {
			chatSessionProvider = new ImsChatSessionProvider(context, imsModule.getMessagingManager(), messagingService, serviceEngines.getChatSessionEngine(), capabilityCache);
		}
		if (fileTransferProvider == null) {
			fileTransferProvider = new ImsFileTransferProvider(context, imsModule.getMessagingManager(), serviceEngines.getFileTransferEngine(), capabilityCache, messagingService);
		}
		fileTransferProvider.restore();
		if (chatProvider == null) {
			chatProvider = new ChatProvider(context, imsModule.getMessagingManager());
		}
		if (callProvider == null) {
			callProvider = new CallProvider(context, imsModule.getService(MmtelService.class), serviceEngines.getCallEngine(), capabilityCache);
		}
		if (locationSharingProvider == null) {
			locationSharingProvider = new LocationSharingProvider(
					context,
					serviceEngines.getLocationSharingEngine(),
					imsModule.getService(LocationService.class),
					imsModule.getService(MessagingService.class),
					chatSessionProvider
			);
		}
		if (provisioningManager.getConfig().getServices().isEnabled()) {
			if (presenceProvider == null && imsModule.getPresenceManager() != null) {
				final ContactStore contactStore = ContactStore.getInstance();
				presenceProvider = new ImsPresenceManager(
						context,
						presenceListener,
						contactStore,
						imsModule.getService(PresenceService.class),
						imsModule.getService(PresenceUserService.class),
						imsModule.getService(WatcherInfoService.class),
						imsModule.getPresenceManager()
				);
			}
		}
		if (!TextUtils.isEmpty(provisioningManager.getConfig().getProvisioning().getFtUrl()) && httpFileTransferProvider == null) {
			httpFileTransferProvider = new HttpFileTransferProvider(
					context,
					imsModule.getHttpManager(),
					chatSessionProvider,
					serviceEngines.getFileTransferEngine()
			);
		}
	}

	/**
	 * Presence and HTTP file transfer providers are registered only when they were created; the
	 * others are expected to exist after createProviders.
	 */
	private void registerProviders() {
		imsModule.getService(MmtelService.class).addListener(callProvider);
		imsModule.getService(LocationService.class).addListener(locationSharingProvider);

		ServiceEngines serviceEngines = ServiceEngines.getInstance();
		serviceEngines.getChatEngine().registerProvider(chatProvider);
		serviceEngines.getFileTransferEngine().registerProvider(fileTransferProvider);
		serviceEngines.getVideoSharingEngine().registerProvider(videoSharingProvider);
		serviceEngines.getChatSessionEngine().registerProvider(chatSessionProvider);
		serviceEngines.getCallEngine().registerProvider(callProvider);
		serviceEngines.getLocationSharingEngine().registerProvider(locationSharingProvider);
		if (presenceProvider != null) {
			serviceEngines.getPresenceEngine().registerProvider(presenceProvider);
		}
		if (httpFileTransferProvider != null) {
			serviceEngines.getFileTransferEngine().registerProvider(httpFileTransferProvider);
		}
	}

	private void unregisterProviders() {
		imsModule.getService(MmtelService.class).removeListener(callProvider);

		// If no ServiceEngines instance exists, the method returns after removing only the call
		// listener.
		ServiceEngines serviceEngines = ServiceEngines.getInstance();
		if (serviceEngines == null) {
			Log.w(LOG_TAG, "Cannot unregister IMS providers, engine manager is not created");
			return;
		}
		serviceEngines.getChatEngine().unregisterProvider(chatProvider);
		serviceEngines.getFileTransferEngine().unregisterProvider(fileTransferProvider);
		serviceEngines.getVideoSharingEngine().unregisterProvider(videoSharingProvider);
		serviceEngines.getChatSessionEngine().unregisterProvider(chatSessionProvider);
		serviceEngines.getCallEngine().unregisterProvider(callProvider);
		if (presenceProvider != null) {
			serviceEngines.getPresenceEngine().unregisterProvider(presenceProvider);
		}
	}

	@Override
	public void onConnectivityChanged(ConnectivityMonitor.ConnectivityState state, NetworkInfo network) {
		// Only a change to CONNECTED while provisioning needs renewal triggers a startup check;
		// any other state is ignored.
		if (state == ConnectivityMonitor.ConnectivityState.CONNECTED && provisioningManager.needsReprovisioning()) {
			handler.sendEmptyMessage(1);
		}
	}

	private void saveCapabilities(String contact, Capabilities capabilities) {
		// The known check runs before the update, so the notification fires only the first time a
		// contact is stored. For example, the first message from an unknown sender notifies the
		// user and then stores the sender with status 2 and null capabilities.
		if (!rcsDatabase.isKnown(contact)) {
			notifyNewContact(contact);
		}
		rcsDatabase.updateContact(contact, 2, capabilities);
	}

	private void notifyNewContact(String contact) {
		UserNotification.notifyUser(context, contact);
		if (presenceAutoSharer != null) {
			presenceAutoSharer.onNewContact(contact);
		}
	}

	/**
	 * Stores the contact with status 2 and null capabilities, so every incoming message or
	 * invitation marks its sender with that status.
	 */
	private void registerContact(String contact) {
		saveCapabilities(contact, null);
	}

	private boolean isOwnIdentity(String identity) {
		// The IMSI comparison is exact, while the IMS username comparison ignores case; an empty
		// or null identity matches neither.
		return matchesDeviceIdentity(identity) || matchesConfigIdentity(identity);
	}

	private boolean matchesConfigIdentity(String relayIdentity) {
		if (!TextUtils.isEmpty(relayIdentity)) {
			final RcsConfiguration config = provisioningManager.getConfig();
			if (config != null) {
				final ImsConfiguration ims = config.getImsConfiguration();
				if (ims != null) {
					return relayIdentity.equalsIgnoreCase(ims.getUsername());
				}
			}
		}
		return false;
	}

	private boolean matchesDeviceIdentity(String identity) {
		return TextUtils.isEmpty(identity) ? false : identity.equals(PhoneUtils.getImsi(context));
	}

	@Override
	public void onImsEvent(int event) {
		// Every event overwrites the registration state, even codes the switch below does not
		// handle.
		registrationState.set(event, TerminationReason.UNKNOWN);
		switch (event) {
			// Codes 40050 and 40055 post message 0, which runs startIms on the handler's thread;
			// codes 40051, 40053, 40054 and 40056 post the same sticky 40106 status with value 101
			// that a stop posts.
			case 40050:
			case 40055:
				handler.sendEmptyMessage(0);
				break;
			case 40051:
			case 40053:
			case 40054:
			case 40056:
				EventBus.getInstance().postSticky(new ImsEvent(40106, 101L));
				break;
		}
	}

	/**
	 * Exists only to carry a SIP error response to analytics; the message is the response's string
	 * form, so a null response gives the message "null".
	 */
	private static class SipErrorResponseReceived extends Throwable {
		private static final long serialVersionUID = 6576310104357595835L;

		public SipErrorResponseReceived(SipResponse resp) {
			super("" + resp);
		}
	}

	/**
	 * Reported to analytics when the module stops for a SIP failure; the message adds the
	 * termination reason to a fixed prefix.
	 */
	private static class SipConnectionFailure extends Exception {
		private static final long serialVersionUID = 7452028845342500329L;

		public SipConnectionFailure(TerminationReason res) {
			super("SIP connection exception: " + res);
		}
	}
}
