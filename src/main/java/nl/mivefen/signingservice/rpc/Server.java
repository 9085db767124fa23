/*
 * Serves signing requests from local WebSocket clients. Each text message is parsed as a JSON
 * object, and answer picks the operation from its type member. A fresh XbrlSignatureBuilder then
 * signs either the two files' contents or their digests. The signed XML and a token describing the
 * signer's certificate go back on the same connection. A failed signing comes back as the error of
 * that response, and an unknown type gets a bare error response.
 */
package nl.mivefen.signingservice.rpc;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.x509.CertificateToken;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import nl.mivefen.signingservice.rpc.message.EmptyResponse;
import nl.mivefen.signingservice.rpc.message.SignXbrlDigestsRequest;
import nl.mivefen.signingservice.rpc.message.SignXbrlRequest;
import nl.mivefen.signingservice.rpc.message.SignXbrlResponse;
import nl.mivefen.signingservice.rpc.message.entity.Token;
import nl.mivefen.signingservice.sign.AuditFileDocument;
import nl.mivefen.signingservice.sign.StatementFileDocument;
import nl.mivefen.signingservice.sign.XbrlSignatureBuilder;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Local WebSocket server through which the signing portal asks for signatures. Messages are JSON
 * text; the "type" member tells which request a message is.
 */
public class Server extends WebSocketServer {

	private static final Logger LOG = Logger.getLogger(Server.class);

	private final Gson gson = new Gson();

	public Server(int port) {
		// Binding to localhost means only clients on this machine can reach the port.
		super(new InetSocketAddress("localhost", port));
		// A restart soon after Exit finds the port's old connections still waiting to close.
		setReuseAddr(true);
	}

	@Override
	public void onMessage(WebSocket connection, String message) {
		// The reply goes to the connection the request came from; Gson leaves out null fields by
		// default, so the reply carries only the members answer set.
		connection.send(gson.toJson(answer(gson.fromJson(message, JsonObject.class))));
	}

	private EmptyResponse answer(JsonObject message) {
		// A message without a type member gives null here, which ends in the unknown-type answer.
		String type = message.has("type") ? message.get("type").getAsString() : null;
		// One builder per request, since it keeps the certificate of its last signature.
		XbrlSignatureBuilder builder = new XbrlSignatureBuilder();
		// Made before the try so that a failed signing still answers with a SignXbrlResponse
		// carrying the error.
		SignXbrlResponse response = new SignXbrlResponse();
		try {
			DSSDocument signature;
			if ("signXbrl".equals(type)) {
				SignXbrlRequest request = gson.fromJson(message, SignXbrlRequest.class);
				// The XML text becomes UTF-8 bytes, each wrapped with its file name, which the
				// signature uses as the reference URI (audit.xml and statement.xml in the tests).
				signature = builder.signDocuments(request.getCertificateSubject(),
						new AuditFileDocument(request.getAuditXmlData().getBytes(StandardCharsets.UTF_8), request.getAuditFileName()),
						new StatementFileDocument(request.getStatementXmlData().getBytes(StandardCharsets.UTF_8), request.getStatementFileName()));
			} else if ("signXbrlDigests".equals(type)) {
				// Here the client digested the files itself, so the digests must be taken the way
				// the document classes take them, as ServerTest does with SHA-256.
				SignXbrlDigestsRequest request = gson.fromJson(message, SignXbrlDigestsRequest.class);
				signature = builder.signFromDigests(request.getCertificateSubject(),
						request.getAuditFileName(), request.getAuditDigest(),
						request.getStatementFileName(), request.getStatementDigest());
			} else {
				// An EmptyResponse has no type member, which lets a client tell this apart from a
				// failed signing.
				EmptyResponse unknown = new EmptyResponse();
				unknown.setError("Unknown message type " + type);
				return unknown;
			}
			// The signed XML is sent as text, decoded from its bytes as UTF-8.
			response.setDataXml(new String(DSSUtils.toByteArray(signature), StandardCharsets.UTF_8));
			// Read only after signing, because the builder's certificate is the one its last
			// signature used.
			response.setToken(token(builder.getCertificate()));
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught, and the exception's message becomes the error,
			// such as the "Cannot find certificate with ..." text that ServerTest expects for an
			// unknown subject.
			LOG.error("Signing failed", e);
			response.setError(e.getMessage());
		}
		return response;
	}

	private static Token token(CertificateToken certificate) {
		Token token = new Token();
		// RFC 1779 form, so the subject reads like the certificateSubject the requests send, e.g.
		// "CN=Signer, O=..., C=NL".
		token.setSubject(certificate.getSubjectX500Principal().getName("RFC1779"));
		// Base64 of the certificate's encoding; ServerTest checks that the same text appears
		// inside the signed XML.
		token.setCertificate(Utils.toBase64(certificate.getEncoded()));
		return token;
	}

	/**
	 * Stops the server and closes its connections.
	 */
	public void shutdown() {
		try {
			stop();
		} catch (InterruptedException e) {
			// stop() can be interrupted while it waits; the interrupt is kept on the thread's flag
			// instead of being thrown.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		LOG.info("Listening on " + getAddress());
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket connection, Exception exception) {
		// Errors are only logged; nothing is sent back from here.
		LOG.error("WebSocket error", exception);
	}
}
