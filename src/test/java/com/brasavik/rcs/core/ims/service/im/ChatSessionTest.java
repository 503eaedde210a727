/*
 * Runs a one-to-one chat and a file transfer between the module and a loopback peer that is proxy,
 * registrar and chat partner at once. serve answers SIP requests, and for INVITE it records the
 * module's MSRP path and returns an SDP answer with setup:active. On ACK, connectMsrp opens a TCP
 * connection to that path. A reader thread frames MSRP messages from it, records SENDs, answers
 * each one with `sendAnswer`, and sends a REPORT when asked. Tests drive sessions through the
 * messaging manager and read listener events in order from `events`.
 */
package com.brasavik.rcs.core.ims.service.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.protocol.msrp.MsrpSession;
import com.brivavex.rcs.core.sip.message.Message;
import com.brivavex.rcs.core.sip.message.MessageFactory;
import com.brivavex.rcs.core.sip.message.SipRequest;
import com.brivavex.rcs.core.sip.parser.MessageParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A chat between the module and a peer on 127.0.0.1 that is proxy, registrar and the other
 * chat party at once: SIP on one port, MSRP on a connection it opens to the module's path.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

	private ServerSocket server;

	private ImsModule module;

	/** Status the peer answers an INVITE with */
	private volatile int inviteAnswer = 200;

	/** Status the peer answers an MSRP SEND with */
	private volatile int sendAnswer = 200;

	/** What the peer's MSRP side received, one entry per SEND body */
	private final BlockingQueue<String> peerReceived = new LinkedBlockingQueue<String>();

	/**
	 * Stream of the MSRP connection the peer opened. Both the reader thread and the test write to
	 * it through write.
	 */
	private volatile OutputStream peerMsrp;

	/**
	 * The module's a=path URI from the last accepted INVITE, used for To-Path and to find the port
	 * to connect to.
	 */
	private volatile String modulePath;

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread proxy = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				}
			} catch (Exception closed) {
				// server closed
			}
		});
		proxy.setDaemon(true);
		proxy.start();
		// No password is configured. serve grants REGISTER with a plain 200, like every non-INVITE
		// request.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("APPLICATION/Home_network_domain_name", "127.0.0.1");
		parameters.put("APPLICATION/Private_User_Identity", "alice");
		parameters.put("APPLICATION/Public_User_Identity_List/Public_User_Identity", "sip:+15551230000@127.0.0.1");
		parameters.put("APPLICATION/LBO_P-CSCF_Address/Address", "127.0.0.1:" + server.getLocalPort());
		module = new ImsModule(new ImsModule.ImsModuleListener() {
			public void onStarted() {
				events.add("started");
			}

			public void onStartFailed(TerminationReason reason) {
				events.add("failed");
			}

			public void onStopped(TerminationReason reason) {
			}

			public void onSuspended() {
			}
		}, null, new RcsConfiguration(parameters));
		module.getCore().getSipConfiguration().baseTimeout = 40;
		// Each test starts with the module already registered.
		module.start();
		assertEquals("started", events.poll(5, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() throws Exception {
		module.stop(TerminationReason.SHUTDOWN);
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				Message message = MessageParser.parse(in);
				// Responses from the module are ignored. The peer sends no SIP requests of its
				// own.
				if (!message.isRequest()) {
					continue;
				}
				SipRequest request = (SipRequest) message;
				String method = request.getMethod();
				if ("ACK".equals(method)) {
					// The peer opens MSRP only after the module has acknowledged the 200, as the
					// setup:active side of the answer.
					connectMsrp();
					continue;
				}
				int code = "INVITE".equals(method) ? inviteAnswer : 200;
				Message response = (Message) MessageFactory.createResponse(code, request);
				// Only an accepted INVITE gets a To tag, a Contact and the SDP answer. A refusal
				// such as 486 carries none of them.
				if ("INVITE".equals(method) && code == 200) {
					modulePath = MsrpSession.getAttribute(request.getContent(), "path");
					response.setHeader("To", request.getHeader("To") + ";tag=peer");
					response.setHeader("Contact", "<sip:bob@127.0.0.1;transport=tcp>");
					response.setContent("application/sdp", ("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
							+ "t=0 0\r\nm=message 9 TCP/MSRP *\r\na=accept-types:message/cpim\r\na=setup:active\r\n"
							+ "a=path:msrp://127.0.0.1:9/peer;tcp\r\n").getBytes(StandardCharsets.UTF_8));
				}
				out.write(response.getBytes());
			}
		} catch (Exception closed) {
			// connection over
		}
	}

	/** The peer, answerer of the MSRP offer, connects to the module's path and answers its SENDs */
	private void connectMsrp() throws Exception {
		String authority = modulePath.substring(7, modulePath.indexOf('/', 7));
		Socket msrp = new Socket("127.0.0.1", Integer.parseInt(authority.substring(authority.indexOf(':') + 1)));
		peerMsrp = msrp.getOutputStream();
		Thread reader = new Thread(() -> {
			try (Socket s = msrp) {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				int c;
				// Bytes are collected one at a time, and the buffer is decoded after each byte to
				// test whether a frame is complete.
				while ((c = in.read()) >= 0) {
					message.write(c);
					String text = message.toString("UTF-8");
					int end = text.indexOf("\r\n-------");
					// A frame is complete once it starts with "MSRP ", contains an end-line
					// "\r\n-------" and ends with "$\r\n". Continuation flags other than '$' never
					// complete one.
					if (text.endsWith("$\r\n") && end >= 0 && text.startsWith("MSRP ")) {
						// The transaction id runs from index 5, just after "MSRP ", to the next
						// space.
						String tid = text.substring(5, text.indexOf(' ', 5));
						// Only SEND requests are recorded and answered. Responses and REPORTs from
						// the module are just discarded at the reset below.
						if (text.contains(" SEND\r\n")) {
							peerReceived.add(text);
							write("MSRP " + tid + " " + sendAnswer + " OK\r\nTo-Path: " + modulePath
									+ "\r\nFrom-Path: msrp://127.0.0.1:9/peer;tcp\r\n-------" + tid + "$\r\n");
							if (text.contains("Success-Report: yes")) {
								// "Byte-Range: " and "Message-ID: " are both 12 characters long,
								// so +12 skips the header name to reach its value on the same
								// line.
								String range = text.substring(text.indexOf("Byte-Range: ") + 12, text.indexOf("\r\n", text.indexOf("Byte-Range: ")));
								String id = text.substring(text.indexOf("Message-ID: ") + 12, text.indexOf("\r\n", text.indexOf("Message-ID: ")));
								// The REPORT reuses the SEND's Message-ID and Byte-Range, has
								// transaction id "r" plus the SEND's id, and carries status 200.
								write("MSRP r" + tid + " REPORT\r\nTo-Path: " + modulePath + "\r\nFrom-Path: msrp://127.0.0.1:9/peer;tcp\r\n"
										+ "Message-ID: " + id + "\r\nByte-Range: " + range + "\r\nStatus: 000 200 OK\r\n-------r" + tid + "$\r\n");
							}
						}
						message.reset();
					}
				}
			} catch (Exception closed) {
				// connection over
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Synchronized, so the reader thread's answers and the test's own SENDs do not interleave on
	 * the stream.
	 */
	private synchronized void write(String msrp) throws Exception {
		peerMsrp.write(msrp.getBytes(StandardCharsets.UTF_8));
		peerMsrp.flush();
	}

	/**
	 * Turns chat callbacks into event strings that the tests compare exactly.
	 */
	private InstantMessageSession.ChatSessionListener recorder() {
		return new InstantMessageSession.ChatSessionListener() {
			public void onSessionStarted() {
				events.add("session started");
			}

			public void onMessageReceived(InstantMessage message) {
				events.add("message " + message.getText());
			}

			public void onDeliveryReport(String messageId, String status) {
				events.add("report " + messageId + " " + status);
			}

			public void onMessageFailed(String messageId, int status) {
				events.add("failed " + messageId + " " + status);
			}

			public void onIsComposing(String contact, boolean active) {
			}

			public void onSessionTerminatedByRemote() {
			}

			public void onSessionError(ImsServiceSessionException error) {
				events.add("error " + error.getErrorCode());
			}

			public void onSessionEnded() {
			}
		};
	}

	private InstantMessageSession startChat() throws Exception {
		InstantMessageSession session = new com.brasavik.rcs.core.ims.service.im.chat.OneToOneChatSession(
				module.getMessagingManager(), "+15550000001", null);
		session.addChatListener(recorder());
		// The session is added to the manager before start, so incoming traffic for it can be
		// routed to it.
		module.getMessagingManager().addSession(session);
		session.start();
		return session;
	}

	@Test
	public void sendsAMessageOverMsrpAndGetsItsDeliveryReport() throws Exception {
		InstantMessageSession session = startChat();
		assertEquals("session started", events.poll(5, TimeUnit.SECONDS));

		String messageId = session.sendTextMessage("hello");
		String send = peerReceived.poll(5, TimeUnit.SECONDS);
		// The SEND must carry CPIM with the IMDN Message-ID and a positive-delivery request, and
		// end with the body "hello" followed by the end-line of its own transaction id.
		assertTrue(send, send.contains("Content-Type: message/cpim") && send.contains("imdn.Message-ID: " + messageId)
				&& send.contains("positive-delivery") && send.endsWith("\r\n\r\nhello\r\n-------" + send.substring(5, send.indexOf(' ', 5)) + "$\r\n"));

		// The peer tells the message was delivered, in CPIM over MSRP
		byte[] imdn = CpimMessage.build("sip:bob@127.0.0.1", "sip:+15551230000@127.0.0.1", "r1", null, CpimMessage.IMDN_TYPE,
				CpimMessage.buildImdn(messageId, CpimMessage.STATUS_DELIVERED).getBytes(StandardCharsets.UTF_8));
		// Byte-Range 1-N/N sends the whole report in one chunk. For a 300-byte body that is
		// "1-300/300".
		write("MSRP t1 SEND\r\nTo-Path: " + modulePath + "\r\nFrom-Path: msrp://127.0.0.1:9/peer;tcp\r\nMessage-ID: r1\r\n"
				+ "Byte-Range: 1-" + imdn.length + "/" + imdn.length + "\r\nContent-Type: message/cpim\r\n\r\n"
				+ new String(imdn, StandardCharsets.UTF_8) + "\r\n-------t1$\r\n");
		assertEquals("report " + messageId + " delivered", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void refusedSessionAndRefusedSendAreReported() throws Exception {
		// A 486 to the INVITE reaches the listener as session error 486.
		inviteAnswer = 486;
		startChat();
		assertEquals("error 486", events.poll(5, TimeUnit.SECONDS));

		// The session is set up but the peer's MSRP side refuses the message
		inviteAnswer = 200;
		sendAnswer = 403;
		InstantMessageSession session = startChat();
		assertEquals("session started", events.poll(5, TimeUnit.SECONDS));
		String messageId = session.sendTextMessage("hello");
		// The session is up, but the peer answers the SEND with 403, so the message is reported
		// failed with that status.
		assertEquals("failed " + messageId + " 403", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void sendsAFileInAnMsrpSession() throws Exception {
		java.io.File file = java.io.File.createTempFile("transfer", ".txt");
		file.deleteOnExit();
		// "file body" is 9 bytes in UTF-8, which gives the expected Byte-Range 1-9/9 and the
		// recorded 9 below.
		java.nio.file.Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
		com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession transfer = new com.brasavik.rcs.core.ims.service.im.filetransfer.FileTransferSession(
				module.getMessagingManager(), com.brasavik.rcs.core.b.a_2.a(file.getPath(), file.length()), "+15550000001");
		transfer.b(transfer.S());
		// A dynamic proxy records every listener call as its method name, followed by its first
		// argument when there is one.
		transfer.a((com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSessionListener.class },
				(proxy, method, args) -> {
					events.add(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				}));
		module.getMessagingManager().addSession(transfer);
		transfer.C();
		// The listener calls are expected in a fixed order: a, b, j before the content goes out,
		// then "a 9" and l after it.
		assertEquals("a", events.poll(5, TimeUnit.SECONDS));
		assertEquals("b", events.poll(5, TimeUnit.SECONDS));
		assertEquals("j", events.poll(5, TimeUnit.SECONDS));
		String send = peerReceived.poll(5, TimeUnit.SECONDS);
		// The whole file goes in one chunk, with content type text/plain.
		assertTrue(send, send.contains("Byte-Range: 1-9/9") && send.contains("Content-Type: text/plain\r\n\r\nfile body\r\n"));
		assertEquals("a 9", events.poll(5, TimeUnit.SECONDS));
		assertEquals("l", events.poll(5, TimeUnit.SECONDS));
	}
}
