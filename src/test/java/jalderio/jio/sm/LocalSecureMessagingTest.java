/*
 * Tests LocalSecureMessaging with fixed 8-byte card values: its mutual authentication answers, its
 * refusal of a tampered card cryptogram, and how it wraps commands once session keys exist.
 */
package jalderio.jio.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class LocalSecureMessagingTest {

	private static final byte[] CSN = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final byte[] RNDICC = { 9, 8, 7, 6, 5, 4, 3, 2 };
	private static final byte[] SNICC = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };

	@Test
	public void mutualAuthenticationGivesANewCryptogramAndMacEachCall() throws Exception {
		LocalSecureMessaging sm = new LocalSecureMessaging();
		byte[] first = sm.pkiMutualAuthentication(CSN, RNDICC, SNICC);
		byte[] second = sm.pkiMutualAuthentication(CSN, RNDICC, SNICC);
		assertEquals(72, first.length);
		assertEquals(72, second.length);
		// Both answers are 72 bytes long yet differ, so the same inputs do not give the same
		// answer twice.
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void sessionKeysAreRefusedForACardCryptogramWithAWrongMac() throws Exception {
		LocalSecureMessaging sm = new LocalSecureMessaging();
		byte[] cardCryptogram = sm.pkiMutualAuthentication(CSN, RNDICC, SNICC);
		// Flipping the lowest bit of the last byte breaks the MAC, so the session keys are refused
		// and the call returns null.
		cardCryptogram[71] ^= 0x01;
		assertNull(sm.pkiGenerateSessionKeys(cardCryptogram));
	}

	@Test
	public void anApduThatIsNotSecureMessagingIsLeftAsItIs() throws Exception {
		byte[] apdu = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x10 };
		// This command, with class byte 00, is not secure messaging and comes back with the same
		// bytes.
		assertArrayEquals(apdu, new LocalSecureMessaging().pkiBuildSMCommand(apdu));
	}

	@Test
	public void aSecureCommandOf128DataBytesIsBuilt() throws Exception {
		LocalSecureMessaging sm = new LocalSecureMessaging();
		// its own cryptogram and MAC carry the keys that a card's answer would
		assertEquals("Success", new String(sm.pkiGenerateSessionKeys(sm.pkiMutualAuthentication(CSN, RNDICC, SNICC))));
		byte[] apdu = new byte[5 + 128];
		apdu[0] = 0x0C;
		apdu[1] = 0x20;
		// Lc 128 is stored as the signed byte -128.
		apdu[4] = (byte) 128;
		byte[] command = sm.pkiBuildSMCommand(apdu);
		// 87, its length and 01, the data enciphered with its padding to 136 bytes, then 8E 08 and the MAC
		assertEquals(5 + 3 + 136 + 10, command.length);
		// The new Lc is 154 - 5 = 149; masking with 0xFF reads it as 149 rather than as the signed
		// byte -107.
		assertEquals(command.length - 5, command[4] & 0xFF);
		apdu[1] = 0x2A;
		// 81, its length and the data as given, then 8E 08 and the MAC
		assertEquals(5 + 2 + 128 + 10, sm.pkiBuildSMCommand(apdu).length);
	}
}
