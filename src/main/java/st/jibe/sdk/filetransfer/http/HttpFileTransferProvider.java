/*
 * Sends and receives files over HTTP for chat. The constructor registers a message filter, so chat
 * messages with the file-info content type are parsed and become incoming transfers that are
 * announced by broadcast. Outgoing uploads and accepted downloads run as tasks on one
 * single-thread executor, so only one runs at a time and the others queue. Each transfer is an
 * HttpTransfer in the transfers map, keyed by transfer id; the worker thread writes its volatile
 * fields and clients read them through getState. Ending a transfer (complete, fail, cancel or
 * reject) unregisters its id with the engine and posts events, but only reject and delete remove
 * the map entry.
 */
package st.jibe.sdk.filetransfer.http;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brasavik.rcs.core.ims.protocol.http.HttpManager;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageConfiguration;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import st.jibe.sdk.chatsession.ims.ImsChatSessionProvider;
import st.jibe.sdk.chatsession.ims.filter.MessageFilterRegistry;
import st.jibe.sdk.client.chatsession.ChatSessionServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferEvent;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferOption;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.filetransfer.FileTransferEngine;
import st.jibe.sdk.filetransfer.FileTransferEngineProvider;
import st.jibe.sdk.filetransfer.http.message.FileInfo;
import st.jibe.sdk.filetransfer.http.message.HttpFileTransferPushMessage;
import st.jibe.sdk.util.Broadcasts;
import st.jibe.sdk.util.FileTransferUtils;

/**
 * File transfer over HTTP: the sender uploads the file to the content server and sends the
 * file-info document the server answers as a chat message; the receiver gets that message,
 * and once the transfer is accepted downloads the file from the URL it names. Events follow the
 * MSRP transfers: 20002 started, 20012 progress, 20005 ended (info 0), 20013 canceled, 20003
 * failed.
 */
public class HttpFileTransferProvider implements FileTransferEngineProvider {

    private static final String TAG = HttpFileTransferProvider.class.getCanonicalName();

    public static final String CONTENT_TYPE = "application/vnd.gsma.rcs-ft-http+xml";

    private final Context context;
    private final HttpManager httpManager;
    private final ImsChatSessionProvider chatSessionProvider;
    private final FileTransferEngine engine;
    /**
     * One worker thread runs every upload and download in submission order, so a transfer accepted
     * while another is running waits for it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by transfer id, the id clients pass back to getState, accept, cancel, reject and
     * delete. An entry stays after its transfer ends, until rejectRequest or deleteTransfer
     * removes it.
     */
    private final Map<Long, HttpTransfer> transfers = new ConcurrentHashMap<Long, HttpTransfer>();
    /**
     * Per-option overrides set by setOption; getOption falls back to
     * FileTransferUtils.getTargetDirectory when an option has none.
     */
    private final Map<FileTransferOption, String> options = new ConcurrentHashMap<FileTransferOption, String>();

    private final MessageFilterRegistry.MessageFilter pushFilter = new MessageFilterRegistry.MessageFilter() {
        @Override
        public boolean filter(InstantMessage message, long sessionId, String from, InstantMessageSession session) throws Exception {
            // Returns false for any other content type, and true only after a file-info message
            // has become an incoming transfer. If the document cannot be parsed, the exception
            // leaves filter before any transfer is registered.
            if (!CONTENT_TYPE.equalsIgnoreCase(message.getContentType())) {
                return false;
            }
            handlePushMessage(parse(from, message.getMessageId(), message.getContent()), sessionId);
            return true;
        }
    };

    /**
     * A transfer in either direction, as the clients read it
     */
    private static final class HttpTransfer extends FileTransferState {
        final long transferId;
        final String contact;
        final boolean incoming;
        final long chatSessionId;
        /**
         * Set when a send starts; for an incoming transfer, set only when its download starts.
         */
        File file;
        String contentType;
        /**
         * The parsed file-info message. It is set for incoming transfers only, and download reads
         * the URL and size from it.
         */
        HttpFileTransferPushMessage message;
        /**
         * Volatile because the worker thread writes these fields while client threads read them
         * through the getters.
         */
        volatile long size;
        volatile long progress;
        volatile boolean completed;
        volatile boolean canceled;
        /**
         * Assigned from executor.submit. It stays null for an incoming transfer until that
         * transfer is accepted, which stop and cancelTransfer check for.
         */
        Future<?> task;

        HttpTransfer(long transferId, String contact, boolean incoming, long chatSessionId) {
            this.transferId = transferId;
            this.contact = contact;
            this.incoming = incoming;
            this.chatSessionId = chatSessionId;
        }

        @Override
        public long getTransferId() {
            return transferId;
        }

        @Override
        public long getFileSize() {
            return size;
        }

        @Override
        public long getProgress() {
            return progress;
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    }

    public HttpFileTransferProvider(Context context, HttpManager httpManager,
                                    ImsChatSessionProvider chatSessionProvider, FileTransferEngine engine) {
        this.context = context;
        this.httpManager = httpManager;
        this.chatSessionProvider = chatSessionProvider;
        this.engine = engine;
        // The filter is added at construction, so file-info messages reach this instance from then
        // on.
        MessageFilterRegistry.getInstance().addFilter(pushFilter);
    }

    /**
     * Cancels the transfers that are going; the provider takes new ones afterwards.
     */
    public void stop() {
        // cancel(true) interrupts a running task and keeps a queued one from starting. canceled is
        // not set and no events are posted here, so an interrupted transfer that ends in an
        // exception is reported through fail. The executor stays open, so new transfers are still
        // taken.
        for (HttpTransfer transfer : transfers.values()) {
            if (!transfer.completed && transfer.task != null) {
                transfer.task.cancel(true);
            }
        }
    }

    @Override
    public Priority getPriority(FileTransferServiceType serviceType) {
        // Only plain file transfer is offered; other service types are disabled. When config.s()
        // passes, any mechanism from config.w() other than HTTP still gives NORMAL, not DISABLED.
        if (serviceType != FileTransferServiceType.FILE_TRANSFER) {
            return Priority.DISABLED;
        }
        InstantMessageConfiguration config = httpManager.getConfiguration();
        if (!config.s()) {
            return Priority.DISABLED;
        }
        return config.w() == InstantMessageConfiguration.FileTransferMechanism.HTTP ? Priority.HIGH : Priority.NORMAL;
    }

    @Override
    public Priority getPriority(FileTransferServiceType serviceType, String contact) {
        // The contact is ignored, so every contact gets the same answer.
        return getPriority(serviceType);
    }

    @Override
    public FileTransferState getState(long sessionId) {
        // Returns null for an id never created here or already removed. A finished transfer is
        // still returned, with completed set.
        return transfers.get(sessionId);
    }

    @Override
    public FileTransferServiceResult sendRequest(String contact, long sessionId, FileTransferInfo fileTransferInfo) {
        // The caller's session id is used as the transfer id unchanged. Chat session -1 makes
        // upload find or start a one-to-one chat with the contact.
        return send(contact, sessionId, -1, fileTransferInfo);
    }

    @Override
    public FileTransferServiceResult[] sendGroupRequest(long sessionId, FileTransferInfo fileTransferInfo) {
        // The session id names the group chat the file-info document is sent in
        long transferId = engine.registerSession(this);
        // A single result covers the whole group and is keyed by the id the engine just issued.
        // contact is null because the document goes to the group chat.
        return new FileTransferServiceResult[] { send(null, transferId, sessionId, fileTransferInfo) };
    }

    private FileTransferServiceResult send(String contact, long transferId, long chatSessionId, FileTransferInfo info) {
        final File file = new File(info.getFilePath());
        // A missing path or a directory fails with code 4 before any transfer is recorded.
        if (!file.isFile()) {
            return new FileTransferServiceResult(transferId, contact, 4, "No such file: " + info.getFilePath());
        }
        final HttpTransfer transfer = new HttpTransfer(transferId, contact, false, chatSessionId);
        transfer.file = file;
        // The size is taken now, and both progress events and complete measure against it, not
        // against what the upload reports.
        transfer.size = file.length();
        transfer.contentType = info.getContentType();
        transfers.put(transferId, transfer);
        // The preview and its type are read on the caller's thread, so the task never touches
        // info.
        final byte[] preview = info.getPreviewData();
        final String previewType = info.getPreviewContentType();
        transfer.task = executor.submit(new Runnable() {
            @Override
            public void run() {
                upload(transfer, preview, previewType);
            }
        });
        // Success means only that the upload was queued; its outcome arrives as events.
        return FileTransferServiceResult.createSuccess(transferId, contact);
    }

    private void upload(final HttpTransfer transfer, byte[] preview, String previewType) {
        publishEvent(20002, transfer.transferId, 0L);
        try {
            // Blocks the worker thread for the whole upload. The returned bytes are the file-info
            // document that is then sent as the chat message. Each call passes a new random UUID
            // string as the first argument.
            byte[] fileInfo = httpManager.upload(UUID.randomUUID().toString(), transfer.file, transfer.contentType,
                    preview, previewType, progressOf(transfer));
            // A transfer canceled during the upload has already had its canceled and ended events
            // posted, so nothing more is sent.
            if (transfer.canceled) {
                return;
            }
            long chatSessionId = transfer.chatSessionId;
            // Zero or negative means no chat was given (sendRequest passes -1). In that case the
            // first existing session with the contact is used, or a new one is started.
            if (chatSessionId <= 0) {
                List<Long> sessions = chatSessionProvider.getSessionsByUser(transfer.contact);
                chatSessionId = sessions.isEmpty()
                        ? chatSessionProvider.startChatSession(transfer.contact, null).getSessionId()
                        : sessions.get(0);
            }
            ChatSessionServiceResult result = chatSessionProvider.sendContent(chatSessionId, CONTENT_TYPE, fileInfo);
            // A refused send becomes an exception, so it takes the same fail path as an upload
            // error.
            if (!result.succeeded()) {
                throw new Exception(result.getDescription());
            }
            complete(transfer);
        } catch (Exception e) {
            fail(transfer, e);
        }
    }

    private void handlePushMessage(HttpFileTransferPushMessage message, long chatSessionId) {
        // An incoming transfer gets a fresh id from the engine; nothing is downloaded until
        // acceptRequest.
        long transferId = engine.registerSession(this);
        HttpTransfer transfer = new HttpTransfer(transferId, message.getContact(), true, chatSessionId);
        transfer.message = message;
        transfer.size = message.getFileInfo().getSize();
        transfer.contentType = message.getFileInfo().getContentType();
        transfers.put(transferId, transfer);
        Bundle data = FileTransferUtils.createHttpTransferBundle(transferId, chatSessionId, null, message);
        // Clients learn of the offer only through this broadcast, whose bundle carries the
        // transfer id, the chat session id and the parsed message.
        Broadcasts.sendBroadcast(context, "st.jibe.intent.action.incomingFileTransfer", data);
    }

    @Override
    public FileTransferServiceResult acceptRequest(long sessionId) {
        final HttpTransfer transfer = transfers.get(sessionId);
        // Outgoing ids are refused too, because only incoming transfers have a message to download
        // from.
        if (transfer == null || !transfer.incoming) {
            return new FileTransferServiceResult(sessionId, null, 9, "Unknown transfer");
        }
        transfer.task = executor.submit(new Runnable() {
            @Override
            public void run() {
                download(transfer);
            }
        });
        return FileTransferServiceResult.createSuccess(sessionId, transfer.contact);
    }

    private void download(HttpTransfer transfer) {
        publishEvent(20002, transfer.transferId, 0L);
        try {
            FileInfo fileInfo = transfer.message.getFileInfo();
            // A null target, like any download exception, ends in fail and the failed event.
            File target = FileTransferUtils.getTargetFile(fileInfo);
            if (target == null) {
                throw new Exception("No target for " + fileInfo.getFileName());
            }
            // file is set before the download starts, so the transfer records its target even if
            // the download fails part-way.
            transfer.file = target;
            // The size from the file-info document is passed along with the progress listener.
            httpManager.download(fileInfo.getUrl(), target, fileInfo.getSize(), progressOf(transfer));
            complete(transfer);
        } catch (Exception e) {
            fail(transfer, e);
        }
    }

    @Override
    public FileTransferServiceResult rejectRequest(long sessionId) {
        // Removing the entry first makes a second reject of the same id return the
        // unknown-transfer result.
        HttpTransfer transfer = transfers.remove(sessionId);
        if (transfer == null) {
            return new FileTransferServiceResult(sessionId, null, 9, "Unknown transfer");
        }
        engine.unregisterSession(sessionId);
        publishEvent(20003, sessionId, 5L);
        return FileTransferServiceResult.createSuccess(sessionId, transfer.contact);
    }

    @Override
    public FileTransferServiceResult cancelTransfer(long sessionId) {
        HttpTransfer transfer = transfers.get(sessionId);
        if (transfer == null) {
            return new FileTransferServiceResult(sessionId, null, 9, "Unknown transfer");
        }
        // A completed transfer is left alone, but the call still succeeds. canceled is set before
        // task.cancel, so both upload's post-upload check and fail stay silent for this transfer.
        // The map entry stays.
        if (!transfer.completed) {
            transfer.canceled = true;
            if (transfer.task != null) {
                transfer.task.cancel(true);
            }
            engine.unregisterSession(sessionId);
            // Cancellation always posts the canceled event first, then the ended event.
            publishEvent(20013, sessionId, 0L);
            publishEvent(20005, sessionId, 0L);
        }
        return FileTransferServiceResult.createSuccess(sessionId, transfer.contact);
    }

    @Override
    public FileTransferServiceResult pauseTransfer(long sessionId) {
        // Always refused with code 1, as is resume; isResumeable matches by returning false.
        return new FileTransferServiceResult(sessionId, null, 1, "HTTP transfers cannot be paused");
    }

    @Override
    public FileTransferServiceResult resumeTransfer(long sessionId) {
        return new FileTransferServiceResult(sessionId, null, 1, "HTTP transfers cannot be resumed");
    }

    @Override
    public FileTransferServiceResult deleteTransfer(long sessionId) {
        // Only drops the entry: no task is canceled and no event is posted. An unknown id still
        // succeeds, with a null contact.
        HttpTransfer transfer = transfers.remove(sessionId);
        return FileTransferServiceResult.createSuccess(sessionId, transfer == null ? null : transfer.contact);
    }

    @Override
    public boolean isResumeable(long sessionId) {
        return false;
    }

    @Override
    public long[] getSessions() {
        // Always empty, whatever transfers are in the map.
        return new long[0];
    }

    @Override
    public String getOption(FileTransferOption option) {
        String value = options.get(option);
        // Example: after setOption(option, null) the override is gone, and the default directory
        // for that option is returned again.
        return value != null ? value : FileTransferUtils.getTargetDirectory(option);
    }

    @Override
    public FileTransferServiceResult setOption(FileTransferOption option, String value) {
        if (value == null) {
            options.remove(option);
        } else {
            options.put(option, value);
        }
        // Always succeeds; the result carries id 0 and no contact.
        return FileTransferServiceResult.createSuccess(0L, null);
    }

    @Override
    public boolean isImageSharing2(long sessionId) {
        return false;
    }

    private HttpManager.ProgressListener progressOf(final HttpTransfer transfer) {
        return new HttpManager.ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                // The event's info is built from done and the size recorded on the transfer; the
                // listener's total is not used.
                transfer.progress = done;
                EventBus.getInstance().postProgress(new FileTransferEvent(20012, transfer.transferId,
                        FileTransferEvent.createInfo(done, transfer.size)));
            }
        };
    }

    private void complete(HttpTransfer transfer) {
        // completed is set before unregistering and posting, so a listener that reads the state on
        // the ended event sees the transfer finished. progress is forced to size even if the last
        // callback fell short.
        transfer.completed = true;
        transfer.progress = transfer.size;
        engine.unregisterSession(transfer.transferId);
        publishEvent(20005, transfer.transferId, 0L);
    }

    private void fail(HttpTransfer transfer, Exception e) {
        // cancelTransfer has already posted the canceled and ended events, so a canceled
        // transfer's exception is not logged or reported.
        if (transfer.canceled) {
            return;
        }
        Log.e(TAG, "HTTP file transfer " + transfer.transferId + " failed", e);
        engine.unregisterSession(transfer.transferId);
        // The failed event carries info 1, while rejectRequest posts the same state with 5.
        publishEvent(20003, transfer.transferId, 1L);
    }

    private static void publishEvent(int state, long transferId, long info) {
        EventBus.getInstance().post(new FileTransferEvent(state, transferId, info));
    }

    /**
     * Reads the file-info document (the file, and a thumbnail when there is one) of a push
     * message.
     */
    static HttpFileTransferPushMessage parse(String from, String messageId, byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the any-namespace lookups below match elements whatever
        // namespace the document declares.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // External entities and DTDs are read as empty, never fetched
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.parse(new ByteArrayInputStream(content));
        // Matches file-info elements in any namespace and at any depth.
        NodeList infos = document.getElementsByTagNameNS("*", "file-info");
        FileInfo file = null;
        FileInfo thumbnail = null;
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            Element data = child(info, "data");
            String size = text(info, "file-size");
            // A missing file-size gives 0. Surrounding whitespace is trimmed, and a non-numeric
            // value throws NumberFormatException out of parse.
            FileInfo fileInfo = new FileInfo(text(info, "file-name"), size == null ? 0L : Long.parseLong(size.trim()),
                    text(info, "content-type"), data == null ? null : data.getAttribute("url"));
            // Any type other than thumbnail counts as the file. With several entries of one kind
            // the last one wins, while a thumbnail entry followed by a file entry fills both.
            if ("thumbnail".equals(info.getAttribute("type"))) {
                thumbnail = fileInfo;
            } else {
                file = fileInfo;
            }
        }
        // A document with no non-thumbnail entry, or whose entry has no data element, is rejected.
        if (file == null || file.getUrl() == null) {
            throw new Exception("No file in the file-info document");
        }
        return new HttpFileTransferPushMessage(from, messageId, null, file, thumbnail);
    }

    private static Element child(Element parent, String name) {
        // Searches all descendants, not only direct children, and returns the first match in
        // document order.
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // getTextContent joins the text of all descendants; the result is null only when the
        // element is missing.
        return element == null ? null : element.getTextContent();
    }
}
