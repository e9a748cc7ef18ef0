/*
 * Stand-in for the card issuer's secure-messaging and authentication server, for
 * SecureMessagingClient: an HTTP server on 127.0.0.1, its port the first argument. It holds none
 * of the issuer's keys: an action's answer is the SHA-1 of the parameters' values, URL-decoded
 * as a form's are, joined in name order, as upper-case hex. GenerateChallenge opens a session
 * (cookie SMSESSION), CloseSMContexts ends it; the other actions need a live session and their
 * parameters.
 */
package simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.utils.Utils;

public class SecureMessagingServer {

	/** The parameters that SecureMessagingClient sends for each action. */
	private static final Map<String, List<String>> ACTIONS = new HashMap<String, List<String>>();
	static {
		ACTIONS.put("CompleteAuthentication", List.of("Signature", "Certificate"));
		ACTIONS.put("CheckCardStatus", List.of("CSN", "Crycks"));
		ACTIONS.put("GenerateCipheredPIN", List.of("CSN", "CardCryptogram"));
		ACTIONS.put("GenerateFamilyBookCipheredPIN", List.of("CSN", "CardCryptogram"));
		ACTIONS.put("MatchOnServer", List.of("FingerprintsBinaryData", "FingerIndex", "Image", "Width", "Height"));
		ACTIONS.put("MocBuildSMCommand", List.of("APDU_Command", "APDU_Data", "SM_Command_Case"));
		ACTIONS.put("MocGenerateSessionKeys", List.of("CardCryptogram"));
		ACTIONS.put("MocMutualAuthentication", List.of("CSN", "RNDICC", "SNICC"));
		ACTIONS.put("PkiBuildSMCommand", List.of("APDU_Command"));
		ACTIONS.put("PkiBuildSMResetCommand", List.of("APDU_Command", "NewPIN"));
		ACTIONS.put("PkiGenerateSessionKeys", List.of("CardCryptogram"));
		ACTIONS.put("PkiMutualAuthentication", List.of("CSN", "RNDICC", "SNICC"));
		ACTIONS.put("VerifyMac", List.of("CardResponse"));
	}

	private static final String COOKIE = "SMSESSION";

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Secure-messaging server stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		SecureMessagingServer handler = new SecureMessagingServer();
		server.createContext("/", handler::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String answer = answer(params.remove("Action"), params, session(exchange), exchange);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String action, Map<String, String> params, String session, HttpExchange exchange) {
		if ("GenerateChallenge".equals(action)) {
			byte[] id = new byte[16];
			random.nextBytes(id);
			String newSession = Utils.ByteArrayToHex(id);
			sessions.add(newSession);
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession + "; Path=/; HttpOnly");
			byte[] challenge = new byte[8];
			random.nextBytes(challenge);
			return Utils.ByteArrayToHex(challenge);
		}
		if (session == null)
			return "" + ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
		if ("CloseSMContexts".equals(action)) {
			sessions.remove(session);
			return "0";
		}
		if (!ACTIONS.containsKey(action))
			return "" + ErrorCodes.E_INVALID_ARGUMENT_VALUE;
		for (String name : ACTIONS.get(action)) {
			if (params.get(name) == null || params.get(name).isEmpty())
				return "" + ErrorCodes.E_NULL_ARGUMENT;
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (String value : params.values())
				sha1.update(value.getBytes(StandardCharsets.UTF_8));
			return Utils.ByteArrayToHex(sha1.digest());
		} catch (NoSuchAlgorithmException e) {
			return "" + ErrorCodes.E_SERVER_ERROR;
		}
	}

	/**
	 * @return the live session that the request's cookie names, or null.
	 */
	private String session(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1]))
					return pair[1];
			}
		}
		return null;
	}
}
