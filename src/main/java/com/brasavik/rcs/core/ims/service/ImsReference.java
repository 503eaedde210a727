/*
 * Sends a SIP REFER to one contact on the core executor and reports the outcome to registered
 * ImsReferenceListener objects. The public constructor builds a dialog path with its own Call-ID,
 * and callers can set a contribution ID, subject, body parts and extra headers before calling
 * refer(). sendRefer waits for the final response and branches on its status. A 200 or 202
 * registers this object with its ImsService, a first 407 triggers a resend after the challenge is
 * processed, a first 403 triggers a plain resend, and anything else gives a failure callback.
 * processNotify answers NOTIFY requests and reports them, and termination, to listeners.
 */
package com.brasavik.rcs.core.ims.service;

import android.text.TextUtils;

import com.brivavex.rcs.core.ParseException;
import com.brivavex.rcs.core.sip.address.Address;
import com.brivavex.rcs.core.sip.address.AddressFactory;
import com.brivavex.rcs.core.sip.header.AddressHeader;
import com.brivavex.rcs.core.sip.header.Header;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.message.Response;
import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.network.sip.SipMessageFactory;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipDialogPath;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipManager;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.protocol.sip.SipTransaction;
import com.brasavik.rcs.logging.Logger;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImsReference {

    private static final Logger LOG = Logger.forClass(ImsReference.class.getCanonicalName());

    private ImsService service;

    /**
     * Created for each reference from the service's core. createSipSession attaches it to the
     * dialog path, and the 407 path uses it to process the challenge response and prepare the
     * resend.
     */
    private DialogManager dialogManager;

    /**
     * Copy-on-write, so each notification iterates over a snapshot taken when it starts. A
     * listener added during a notification is first called on the next event.
     */
    private CopyOnWriteArrayList<ImsReferenceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Full SIP URI of the remote party, set in the public constructor. createSipSession reads it,
     * so it must be assigned before the dialog path is made.
     */
    private String contactUri;

    private SipDialogPath sipSession;

    private String referTo;

    private String referredBy;

    /**
     * Passed with referTo to SipMessageFactory.createRefer for every REFER that is built.
     */
    private String remoteId;

    /**
     * May be null; it is handed as is to createRefer on every build.
     */
    private String[] extraHeaders;

    /**
     * Body parts are added to the REFER only when this is non-null.
     */
    private String[] contents;

    private String subject;

    private String contributionId;

    /**
     * retried and challenged are one-shot guards for the 403 and 407 resends in sendRefer. Nothing
     * here resets them, so each resend happens at most once per ImsReference object, even if
     * refer() is called again.
     */
    private boolean retried;

    private boolean challenged;

    private ImsReferenceState state;

    /**
     * Base constructor. The DialogManager must exist before createSipSession runs, because the
     * dialog path is wired to it there.
     */
    private ImsReference(ImsService service) {
        this.service = service;
        dialogManager = new DialogManager(service.getImsCore());
    }

    private ImsReference(ImsService service, String referTo, String referredBy) {
        this(service);
        this.referTo = referTo;
        this.referredBy = referredBy;
    }

    /**
     * The chain runs both private constructors first, so service, dialogManager, referTo and
     * referredBy are set. Only then is the contact URI combined with the home domain by
     * SipUtils.buildUri, and the dialog path is created last from it.
     */
    public ImsReference(ImsService service, String contactUri, String referTo, String referredBy, String remoteId) {
        this(service, referTo, referredBy);
        this.contactUri = SipUtils.buildUri(contactUri, service.getImsCore().getUserProfile().getHomeDomain());
        this.remoteId = remoteId;
        sipSession = createSipSession();
    }

    private ImsService getService() {
        return service;
    }

    private DialogManager getDialogManager() {
        return dialogManager;
    }

    final SipDialogPath getSipSession() {
        return sipSession;
    }

    private String getContactUri() {
        return contactUri;
    }

    public final void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }

    public final void addListener(ImsReferenceListener listener) {
        listeners.add(listener);
    }

    public final void setExtraHeaders(String[] extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public final void setContents(String[] contents) {
        this.contents = contents;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Answers each NOTIFY with 200 before telling listeners. It reports termination when
     * Subscription-State contains "terminated", with or without parameters.
     */
    public final void processNotify(SipRequest notifyRequest) {
        try {
            MessageFactory responseFactory = SipUtils.MESSAGE_FACTORY;
            // The 200 is built from the NOTIFY's own stack message and sent before any listener
            // runs. A slow or throwing listener therefore cannot hold back the answer.
            Response response = MessageFactory.createResponse(200, notifyRequest.getStackMessage());
            SipResponse sipResponse = new SipResponse(response);
            getService().getImsCore().getSipManager().sendResponse(sipResponse);
            notifyNotifyReceived();
            // onNotifyReceived fires for every answered NOTIFY, including the final one, so on
            // termination listeners see onNotifyReceived and then onTerminated.
            if (notifyRequest.getHeader("Subscription-State").contains("terminated")) {
                notifyTerminated();
            }
        } catch (Exception exception) {
            // Any failure, from sending the 200 or from a listener, is only logged; no onError is
            // raised here.
            LOG.logError("Error while processing notify: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns at once; building and sending run on the core executor, and results arrive only
     * through listener callbacks. sendRefer catches its own exceptions, so this catch sees only
     * failures from building the first request.
     */
    public final void refer() {
        getService().getImsCore().getExecutor().submit(new Runnable() {
            @Override
            public final void run() {
                try {
                    SipRequest referRequest = buildReferRequest();
                    sendRefer(referRequest);
                } catch (Exception exception) {
                    LOG.logError("Error while referring: " + exception.getMessage(), exception);
                    setState(ImsReferenceState.TERMINATED);
                    notifyError(new ImsReferenceException("Error while rejecting refer: " + exception.getMessage(), exception));
                }
            }
        });
    }

    /**
     * Each call advances the dialog CSeq before creating the request. The first REFER and every
     * resend therefore carry a new sequence number within the same Call-ID.
     */
    private SipRequest buildReferRequest() throws SipException, ParseException {
        sipSession.incrementCseq();
        SipRequest referRequest = SipMessageFactory.createRefer(sipSession, referTo, remoteId, extraHeaders);
        String localIdentity = getService().getImsCore().getUserProfile().getPublicUri();
        AddressFactory addressFactory = SipUtils.ADDRESS_FACTORY;
        Address address = AddressFactory.createAddress(localIdentity);
        // Referred-By always carries the local public URI from the user profile.
        referRequest.addHeader(new AddressHeader("Referred-By", address));
        if (contributionId != null) {
            referRequest.setHeader("Contribution-ID", contributionId);
        }
        if (contents != null) {
            SipUtils.addContents(referRequest, contents, false, false);
        }
        // TextUtils.isEmpty treats null and the empty string alike, so either one leaves out the
        // Subject header.
        if (!TextUtils.isEmpty(subject)) {
            referRequest.setHeader("Subject", subject);
        }
        return referRequest;
    }

    /**
     * Resends the REFER after a 407. The challenge header is parsed and stored on the dialog path
     * with setAuthenticate, the DialogManager processes the response, and the rebuilt request is
     * prepared and its headers refreshed before sending. Exceptions raised in this method give
     * onError without changing state.
     */
    private void handleReferResponse(SipResponse response) {
        try {
            LOG.trace();
            String auth = response.getAuthenticateHeader();
            getSipSession().setAuthenticate(SipUtils.parseAuthenticate(auth));
            getDialogManager().processResponse(response);
            getSipSession().incrementCseq();
            LOG.trace();
            SipRequest referRequest = buildReferRequest();
            getDialogManager().prepareRequest(referRequest);
            referRequest.getStackMessage().getHeaders().refresh();
            // A second 407 on the resent REFER is reported as a failure by sendRefer.
            sendRefer(referRequest);
        } catch (Exception exception) {
            LOG.logError("Reference failed", exception);
            notifyError(new ImsReferenceException(exception));
        }
    }

    /**
     * Turns a non-success final response into onFailure with its status code and reason phrase;
     * state is left as is.
     */
    private void handleReferEvent(SipResponse event) {
        notifyFailure(event.getStatusCode(), event.getReasonPhrase());
    }

    private void setState(ImsReferenceState newState) {
        this.state = newState;
    }

    /**
     * Registers this reference with its ImsService first, then calls onStarted on the listeners.
     */
    private void onReferAccepted() {
        getService().addReference(this);
        notifyStarted();
    }

    /**
     * Sends one REFER and waits, with the limit 15 passed to waitResponse, for the final response.
     * Resends call this method again recursively, bounded by the challenged and retried flags.
     * Example: 403 then 403 gives one resend and then onFailure(403, reason); 407 then 202 gives
     * one resend after the challenge, then onStarted.
     */
    private void sendRefer(SipRequest referRequest) {
        try {
            SipTransaction transaction = getService().getImsCore().getSipManager().sendRequest(referRequest);
            transaction.waitResponse(15);
            if (transaction.hasResponse()) {
                int statusCode = transaction.getStatusCode();
                switch (statusCode) {
                    case 200:
                    case 202:
                        transaction.getResponse();
                        onReferAccepted();
                        break;
                    case 407:
                        if (!challenged) {
                            challenged = true;
                            handleReferResponse(transaction.getResponse());
                            break;
                        }
                        handleReferEvent(transaction.getResponse());
                        break;
                    case 403:
                        // The first 403 is answered by resending a freshly built REFER; a second
                        // one is reported to listeners.
                        if (!retried) {
                            // only the first 403 is tolerated
                            retried = true;
                            transaction.getResponse();
                            sendRefer(buildReferRequest());
                            break;
                        } // else let it escape to default case...
                    default:
                        handleReferEvent(transaction.getResponse());
                        break;
                }
            } else {
                // If no response arrives within the wait, it is reported as 408 with reason
                // "timeout" and the reference is marked TERMINATED.
                setState(ImsReferenceState.TERMINATED);
                notifyFailure(408, "timeout");
            }
        } catch (Exception exception) {
            // Exceptions from sending or waiting end here: state becomes TERMINATED and listeners
            // get onError.
            LOG.logError("Error while referring: " + exception.getMessage(), exception);
            setState(ImsReferenceState.TERMINATED);
            notifyError(new ImsReferenceException("Error while rejecting refer: " + exception.getMessage(), exception));
        }
    }

    /**
     * Builds the dialog path with a fresh Call-ID and the stack's default headers, passing the
     * contact URI twice around the user's public URI. It reads contactUri and dialogManager, so
     * the constructor must set both first.
     */
    private SipDialogPath createSipSession() {
        ImsCore rcsCoreService = getService().getImsCore();
        SipManager sipStack = rcsCoreService.getSipManager();
        String callId = sipStack.generateCallId();
        ArrayList<Header> requestHeaders = sipStack.getDefaultHeaders();
        SipDialogPath session = new SipDialogPath(sipStack, callId, 1,
                getContactUri(),
                rcsCoreService.getUserProfile().getPublicUri(),
                getContactUri(),
                requestHeaders);
        session.setDialogManager(getDialogManager());
        return session;
    }

    /**
     * Each notify helper calls listeners in registration order on the calling thread. A listener
     * that throws stops the rest, and the exception reaches the caller's catch.
     */
    private void notifyStarted() {
        for (ImsReferenceListener listener : listeners) {
            listener.onStarted();
        }
    }

    /**
     * The only protected helper, so subclasses can reach it as well.
     */
    protected final void notifyError(ImsReferenceException exception) {
        for (ImsReferenceListener listener : listeners) {
            listener.onError(exception);
        }
    }

    private void notifyFailure(int statusCode, String reason) {
        for (ImsReferenceListener listener : listeners) {
            listener.onFailure(statusCode, reason);
        }
    }

    private void notifyNotifyReceived() {
        for (ImsReferenceListener listener : listeners) {
            listener.onNotifyReceived();
        }
    }

    private void notifyTerminated() {
        for (ImsReferenceListener listener : listeners) {
            listener.onTerminated();
        }
    }
}
