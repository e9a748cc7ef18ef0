/*
 * Tests PKIFacade's PIN encoding and its signing on cards that TestReaders builds in a temporary
 * folder. signAndValidate makes a card of the given version, points the readers at it, exports the
 * certificates, selects the PKI application and signs with each key. It checks each signature
 * against the matching certificate. The After method calls TestReaders.use(null), so no test's
 * card carries over into the next.
 */
package jalderio.jio.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.applications.PKIApplication;
import jalderio.jio.readersmgt.CardReader;

import java.security.cert.Certificate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulator.TestReaders;

public class PKIFacadeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] DATA = "data to sign".getBytes();

	private PKIFacade facade;

	@After
	public void shippedReaders() {
		TestReaders.use(null);
	}

	@Test
	public void encodePinPacksTwoDigitsAByteAndPadsWithF() throws Exception {
		PKIFacade facade = new PKIFacade();
		// Digits are packed two to a byte and the rest is filled to 8 bytes with F nibbles: "1234"
		// gives 12 34 and six FF, and "12345" gives 12 34 5F and five FF.
		assertArrayEquals(new byte[] { 0x12, 0x34, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				facade.EncodePIN("1234".getBytes()));
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x5F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				facade.EncodePIN("12345".getBytes()));
	}

	/**
	 * Signs with the signing key and the authentication key behind the mutual authentication, on a
	 * card of the version given, and checks each signature with the matching certificate.
	 * @return the PKI application, selected; the card's PKIFacade is left in facade
	 */
	private PKIApplication signAndValidate(int cardVersion) throws Exception {
		TestReaders.card(folder.getRoot(), "card", cardVersion);
		TestReaders.use(folder.getRoot());
		CardReader reader = TestReaders.idCardReader();
		facade = reader.getPKIFacade();
		facade.exportCertificates();
		PKIApplication pkiApp = new PKIApplication(reader.getSmartCard(), cardVersion);
		assertTrue(pkiApp.selectApplication());
		// The arrays pair by index: key 04 goes with the signing certificate and key 03 with the
		// authentication certificate.
		long[] keys = { 0x04, 0x03 };
		Certificate[] certificates = { facade.getSignCertificate(), facade.getAuthCertificate() };
		for (int i = 0; i < keys.length; i++) {
			byte[] signature = facade.doSign(pkiApp, keys[i], DATA, true);
			assertTrue(PKIFacade.validateSignature(certificates[i], DATA, signature));
			// The same signature must fail for other data, so the check covers the signed data and
			// not just the signature's form.
			assertFalse(PKIFacade.validateSignature(certificates[i], "other data".getBytes(), signature));
		}
		return pkiApp;
	}

	@Test
	public void doSignOnACardOfVersion1GivesSignaturesThatTheCertificatesValidate() throws Exception {
		PKIApplication pkiApp = signAndValidate(1);
		// Key index 05, which is neither of the two used above, makes doSign throw.
		assertThrows(MiddlewareException.class, () -> facade.doSign(pkiApp, 0x05, DATA, true));
	}

	@Test
	public void doSignOnACardOfVersion2ReadsTheKeptSignature() throws Exception {
		signAndValidate(2);
	}
}
