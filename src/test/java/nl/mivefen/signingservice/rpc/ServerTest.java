/*
 * Runs each test against a real Server on a port the OS reports free, and waits until that port
 * accepts TCP connections. It then connects a WebSocket client whose only job is to queue every
 * text message it receives. Tests send a JSON request through ask and take the next queued answer.
 * The replies are checked against the signer and files shared from XbrlSignatureBuilderTest. After
 * each test the client closes before the server stops.
 */
package nl.mivefen.signingservice.rpc;

import static nl.mivefen.signingservice.sign.XbrlSignatureBuilderTest.AUDIT;
import static nl.mivefen.signingservice.sign.XbrlSignatureBuilderTest.SIGNER;
import static nl.mivefen.signingservice.sign.XbrlSignatureBuilderTest.STATEMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.europa.esig.dss.DigestAlgorithm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.mivefen.signingservice.sign.AuditFileDocument;
import nl.mivefen.signingservice.sign.StatementFileDocument;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Talks to a real Server on a free port of this machine through a WebSocket client.
 */
public class ServerTest {

	private final Gson gson = new Gson();
	/**
	 * Filled by the client's read thread and drained by ask, which blocks until an answer arrives
	 * or the wait runs out.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private Server server;
	private WebSocketClient client;

	@Before
	public void start() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the probe socket is closed again so Server can bind
		// that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new Server(port);
		server.start();
		// start() can return before the server has bound, so this polls up to 100 times at 50 ms,
		// about 5 seconds; if the port still refuses connections, the connect below fails the
		// test.
		for (int tries = 0; !listening(port) && tries < 100; tries++) {
			Thread.sleep(50);
		}
		client = new WebSocketClient(new URI("ws://localhost:" + port)) {
			@Override
			public void onMessage(String message) {
				answers.add(message);
			}
			@Override
			public void onOpen(ServerHandshake handshake) { }
			@Override
			public void onClose(int code, String reason, boolean remote) { }
			@Override
			public void onError(Exception exception) { }
		};
		// Waits up to 5 seconds for the WebSocket handshake; without it no test can talk to the
		// server.
		assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
	}

	@After
	public void stop() throws Exception {
		// The client closes first, so its connection ends before the server stops.
		client.closeBlocking();
		server.shutdown();
	}

	@Test
	public void signXbrlAnswersTheSignatureAndTheSignersToken() throws Exception {
		// Gson parses this lenient JSON with single quotes and unquoted names; the XML goes
		// through gson.toJson so that its quotes and newlines arrive escaped.
		JsonObject answer = ask("{type: 'signXbrl', certificateSubject: '" + SIGNER + "',"
				+ " auditFileName: 'audit.xml', auditXmlData: " + gson.toJson(AUDIT) + ","
				+ " statementFileName: 'statement.xml', statementXmlData: " + gson.toJson(STATEMENT) + "}");

		assertSigned(answer);
	}

	@Test
	public void signXbrlDigestsAnswersTheSignatureAndTheSignersToken() throws Exception {
		// The digests come from the same document classes with SHA-256, so this reply must pass
		// the same checks as the signXbrl one.
		JsonObject answer = ask("{type: 'signXbrlDigests', certificateSubject: '" + SIGNER + "',"
				+ " auditFileName: 'audit.xml', auditDigest: '" + new AuditFileDocument(AUDIT.getBytes(StandardCharsets.UTF_8)).getDigest(DigestAlgorithm.SHA256) + "',"
				+ " statementFileName: 'statement.xml', statementDigest: '" + new StatementFileDocument(STATEMENT.getBytes(StandardCharsets.UTF_8)).getDigest(DigestAlgorithm.SHA256) + "'}");

		assertSigned(answer);
	}

	@Test
	public void failedAndUnknownRequestsAnswerTheirError() throws Exception {
		// CN=Nobody has no key in the store, so signing fails.
		JsonObject answer = ask("{type: 'signXbrlDigests', certificateSubject: 'CN=Nobody',"
				+ " auditFileName: 'a.xml', auditDigest: 'AA==', statementFileName: 's.xml', statementDigest: 'AA=='}");
		// The reply is still a signXbrlResponse, carrying the exception's message and no
		// signature.
		assertEquals("signXbrlResponse", answer.get("type").getAsString());
		assertEquals("Cannot find certificate with CN=Nobody", answer.get("error").getAsString());
		assertFalse(answer.has("dataXml"));

		// An unknown type gets a bare EmptyResponse: an error but no type member.
		answer = ask("{type: 'signPdf'}");
		assertEquals("Unknown message type signPdf", answer.get("error").getAsString());
		assertFalse(answer.has("type"));
	}

	private void assertSigned(JsonObject answer) {
		assertEquals("signXbrlResponse", answer.get("type").getAsString());
		assertNull(answer.get("error"));
		assertEquals(SIGNER, answer.getAsJsonObject("token").get("subject").getAsString());
		String dataXml = answer.get("dataXml").getAsString();
		// The builder names the audit reference proof-of-intent and the statement reference
		// proof-of-integrity, using the request's file names as URIs.
		assertTrue(dataXml.contains("Id=\"proof-of-intent\" Type=\"\" URI=\"audit.xml\""));
		assertTrue(dataXml.contains("Id=\"proof-of-integrity\" Type=\"\" URI=\"statement.xml\""));
		// The token's base64 certificate must appear verbatim in the signature, which ties the
		// token to the key that signed.
		assertTrue(dataXml.contains(answer.getAsJsonObject("token").get("certificate").getAsString()));
	}

	private JsonObject ask(String request) throws InterruptedException {
		client.send(request);
		// Waits up to 30 seconds; if no answer comes, poll gives null, Gson returns null for it
		// and the caller's assertions fail.
		return gson.fromJson(answers.poll(30, TimeUnit.SECONDS), JsonObject.class);
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			// A TCP connect succeeds once the server has bound the port; the socket is closed
			// again at once.
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
