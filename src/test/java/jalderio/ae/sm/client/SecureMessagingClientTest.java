/*
 * Runs SecureMessagingClient against the SecureMessagingServer started on a free local port. That
 * server answers each parameterised call with the SHA-1 of the parameters it received, so sha1
 * recomputes each expected value from the same inputs. Every test starts with a fresh client and a
 * generateChallenge, which opens the session that the calls need. Two tests build their own
 * endpoints: a closed port stands for an unreachable server, and a second server replies with no
 * body.
 */
package jalderio.ae.sm.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import jalderio.ae.biometrics.FTP_Image;
import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.sun.net.httpserver.HttpServer;

import simulator.SecureMessagingServer;

/**
 * The client against the secure-messaging server's stand-in.
 */
public class SecureMessagingClientTest {

	private static HttpServer server;
	private static String address;
	private SecureMessagingClient client;

	private static final char[] CSN = { 0x12, 0x34, 0xAB };
	/** In Base64 "Af+Afw==", whose plus and equals signs a form must carry URL-encoded. */
	private static final char[] CRYPTOGRAM = { 0x01, 0xFF, 0x80, 0x7F };
	private static final char[] APDU = { 0x0C, 0x20, 0x00, 0x01 };
	private static final byte[] BYTES = { 5, 6, 7 };

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress reads back to build the base
		// URL.
		server = SecureMessagingServer.start(0);
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void openSession() throws Exception {
		client = new SecureMessagingClient(address);
		// Without this call, requests fail with E_WEB_COMPONENT_NOT_INITIALIZED, as the first test
		// checks with a client that never opened a session.
		client.generateChallenge();
	}

	/**
	 * The stand-in's answer: the SHA-1 of the values, joined in name order.
	 * @param namesAndValues a name, then its value as the server reads it, and so on
	 */
	private static String sha1(Object... namesAndValues) throws Exception {
		// A TreeMap sorts the names in String order, where upper case comes before lower case, so
		// CSN sorts before Crycks and FingerIndex before FingerprintsBinaryData.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object value = namesAndValues[i + 1];
			// A char array becomes the Base64 of its bytes, a byte array its Base64, and anything
			// else its toString, so the int 3 is hashed as "3" and CSN as "EjSr".
			sorted.put((String) namesAndValues[i], value instanceof char[] ? Base64.getEncoder().encodeToString(bytes((char[]) value))
					: value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString());
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// The values are hashed one after another with no separator; for checkCardStatus that is
		// "EjSr" followed by the cryptogram's Base64.
		for (String value : sorted.values())
			digest.update(value.getBytes("UTF-8"));
		return HexFormat.of().withUpperCase().formatHex(digest.digest());
	}

	private static char[] hex(String text) {
		// Each pair of hex digits becomes one char from 0 to 255, because ISO-8859-1 maps each
		// byte to the char of the same value; a 40-digit SHA-1 gives 20 chars.
		return new String(HexFormat.of().parseHex(text), StandardCharsets.ISO_8859_1).toCharArray();
	}

	private static byte[] bytes(char[] chars) {
		return new String(chars).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static int code(ThrowingRunnable call) {
		// Fails the test unless the call throws a MiddlewareException, and returns that
		// exception's code.
		return assertThrows(MiddlewareException.class, call).getCode();
	}

	@Test
	public void aSessionRunsFromChallengeToClose() throws Exception {
		assertEquals(8, client.generateChallenge().length);
		assertArrayEquals(hex(sha1("CardResponse", CRYPTOGRAM)), client.verifyMac(CRYPTOGRAM));
		assertEquals(0, client.closeSMContexts());
		assertEquals(ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED, code(() -> client.verifyMac(CRYPTOGRAM)));
		SecureMessagingClient noSession = new SecureMessagingClient(address);
		assertEquals(ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED, code(() -> noSession.verifyMac(CRYPTOGRAM)));
	}

	@Test
	public void eachCallReachesTheServerWithItsParameters() throws Exception {
		// The certificate is passed as bytes(CSN) while sha1 gets CSN as chars; both encode to the
		// same Base64, so the digests match.
		assertEquals(sha1("Signature", BYTES, "Certificate", CSN), client.completeAuthentication(BYTES, bytes(CSN)));
		assertEquals(sha1("Signature", BYTES, "Certificate", CSN, "SPChallenge", CRYPTOGRAM),
				client.completeAuthenticationWithSPChallenge(BYTES, bytes(CSN), bytes(CRYPTOGRAM)));
		assertEquals(sha1("CSN", CSN, "Crycks", CRYPTOGRAM), client.checkCardStatus(CSN, CRYPTOGRAM));
		assertArrayEquals(hex(sha1("CSN", CSN, "CardCryptogram", CRYPTOGRAM)), client.generateCipheredPIN(CSN, CRYPTOGRAM));
		assertArrayEquals(hex(sha1("CSN", CSN, "CardCryptogram", CRYPTOGRAM)), client.generateFamilyBookCipheredPIN(CSN, CRYPTOGRAM));
		assertEquals(sha1("FingerprintsBinaryData", CSN, "FingerIndex", 3, "Image", CRYPTOGRAM, "Width", 2, "Height", 2),
				client.matchOnServer(CSN, new FTP_Image(3, CRYPTOGRAM, 2, 2)));
		assertArrayEquals(hex(sha1("APDU_Command", APDU, "APDU_Data", CSN, "SM_Command_Case", 3)), client.mocBuildSMCommand(APDU, CSN, 3));
		assertArrayEquals(hex(sha1("CardCryptogram", CRYPTOGRAM)), client.mocGenerateSessionKeys(CRYPTOGRAM));
		assertArrayEquals(hex(sha1("CSN", CSN, "RNDICC", CRYPTOGRAM, "SNICC", APDU)), client.mocMutualAuthentication(CSN, CRYPTOGRAM, APDU));
		assertArrayEquals(hex(sha1("APDU_Command", APDU)), client.pkiBuildSMCommand(APDU));
		assertArrayEquals(hex(sha1("APDU_Command", APDU, "NewPIN", CSN)), client.pkiBuildSMResetCommand(APDU, CSN));
		// Unlike the other calls that return char arrays, the session keys come back as the 40 hex
		// digits themselves, not decoded into 20 chars.
		assertArrayEquals(sha1("CardCryptogram", CRYPTOGRAM).toCharArray(), client.pkiGenerateSessionKeys(CRYPTOGRAM));
		assertArrayEquals(hex(sha1("CSN", CSN, "RNDICC", CRYPTOGRAM, "SNICC", APDU)), client.pkiMutualAuthentication(CSN, CRYPTOGRAM, APDU));
		assertArrayEquals(hex(sha1("CardResponse", CRYPTOGRAM)), client.verifyMac(CRYPTOGRAM));
	}

	@Test
	public void emptyParametersAndAMissingServerAreErrors() throws Exception {
		// This runs on an open session, so the code reflects the empty array and not a missing
		// session.
		assertEquals(ErrorCodes.E_NULL_ARGUMENT, code(() -> client.verifyMac(new char[0])));
		int port;
		// The socket closes when the block ends, which leaves a port where nothing is expected to
		// listen.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		SecureMessagingClient noServer = new SecureMessagingClient("http://127.0.0.1:" + port + "/");
		assertEquals(ErrorCodes.E_SERVER_ERROR, code(() -> noServer.generateChallenge()));
	}

	@Test
	public void anEmptyReplyToTheSessionKeysGivesNoResult() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			// A length of -1 tells HttpServer to send the 200 answer with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			SecureMessagingClient emptyServer = new SecureMessagingClient("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
			// No generateChallenge is made here, and the empty reply still gives null rather than
			// an exception.
			assertNull(emptyServer.pkiGenerateSessionKeys(CRYPTOGRAM));
		} finally {
			empty.stop(0);
		}
	}
}
