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
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void sessionKeysAreRefusedForACardCryptogramWithAWrongMac() throws Exception {
		LocalSecureMessaging sm = new LocalSecureMessaging();
		byte[] cardCryptogram = sm.pkiMutualAuthentication(CSN, RNDICC, SNICC);
		cardCryptogram[71] ^= 0x01;
		assertNull(sm.pkiGenerateSessionKeys(cardCryptogram));
	}

	@Test
	public void anApduThatIsNotSecureMessagingIsLeftAsItIs() throws Exception {
		byte[] apdu = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x10 };
		assertArrayEquals(apdu, new LocalSecureMessaging().pkiBuildSMCommand(apdu));
	}
}
