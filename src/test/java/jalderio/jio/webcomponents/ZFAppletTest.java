/*
 * Checks ZFApplet's public methods against the simulated card readers, which TestReaders selects
 * through a system property that the simulator reads again each time it lists readers. Each test
 * builds an applet as the hosting page would, then calls Initialize before anything that needs the
 * card. Expected values are read from the shipped card's folder, so each assertion compares the
 * applet's output with the bytes on disk. Results are strings: "" for success, otherwise the
 * decimal error code.
 */
package jalderio.jio.webcomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.jio.readersmgt.ReaderManagement;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulator.TestReaders;

/**
 * The applet, created as the page that hosts it creates it, on the card readers' stand-in.
 */
public class ZFAppletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Clears the property after every test. Without this, a test that pointed the simulator at its
	 * temporary folder would leave it pointing at a folder the rule deletes, and later tests would
	 * see an empty reader list.
	 */
	@After
	public void shippedReaders() {
		TestReaders.use(null);
	}

	/**
	 * Calls init() first because the hosting page calls it before any other method; Initialize is
	 * still a separate step.
	 */
	private static ZFApplet applet() {
		ZFApplet applet = new ZFApplet();
		applet.init();
		return applet;
	}

	/**
	 * Base64 is the encoding in which the applet's getters return card files.
	 */
	private static String base64(String file) throws Exception {
		return Base64.getEncoder().encodeToString(TestReaders.read(file));
	}

	@Test
	public void initializeFindsTheIdCardOrSaysWhatIsMissing() throws Exception {
		// The property is unset at this point, so Initialize runs on the shipped readers, which
		// hold an ID card.
		assertEquals("", applet().Initialize());

		TestReaders.use(folder.getRoot());
		// An empty folder gives no terminals at all.
		assertEquals("" + ErrorCodes.E_NO_PCSC_READERS, applet().Initialize());

		TestReaders.reader(folder.getRoot(), "a-sam", TestReaders.SAM_ATR);
		TestReaders.reader(folder.getRoot(), "b-empty", null);
		// Neither reader qualifies: one holds a card with a SAM ATR and the other holds no card,
		// so the error is "no cards" rather than "no readers".
		assertEquals("" + ErrorCodes.E_NO_CARDS_PRESENT, applet().Initialize());

		TestReaders.card(folder.getRoot(), "c-id", 1);
		// The ID card is found even though it sorts after the other two readers.
		assertEquals("", applet().Initialize());
	}

	@Test
	public void cardVersionAndSerialNumber() throws Exception {
		ZFApplet applet = applet();
		// Before Initialize, both getters give the not-initialized code instead of reading the
		// card.
		assertEquals("" + ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED, applet.GetCardVersion());
		assertEquals("" + ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED, applet.GetCardSerialNumber());
		applet.Initialize();
		assertEquals("1", applet.GetCardVersion());
		// The serial number is file 0301 of application 01, as upper-case hex.
		assertEquals(HexFormat.of().withUpperCase().formatHex(TestReaders.read("01/0301")), applet.GetCardSerialNumber());

		// The version comes from the first byte of file 04/0101, which TestReaders.card
		// overwrites; writing 2 gives "2".
		TestReaders.card(folder.getRoot(), "card", 2);
		TestReaders.use(folder.getRoot());
		applet = applet();
		applet.Initialize();
		assertEquals("2", applet.GetCardVersion());
	}

	@Test
	public void publicDataGivesEachFileAskedFor() throws Exception {
		ZFApplet applet = applet();
		applet.Initialize();
		assertEquals("", applet.ReadPublicData(true, true, true, true, true, true));
		assertEquals(base64("01/0201"), applet.GetEF_IDN_CN());
		assertEquals(base64("01/0202"), applet.GetEF_NonModifiableData());
		assertEquals(base64("01/0203"), applet.GetEF_ModifiableData());
		assertEquals(base64("01/0204"), applet.GetEF_Photography());
		assertEquals(base64("01/0205"), applet.GetEF_HolderSignatureImage());
		assertEquals(base64("01/0206"), applet.GetEF_RootCertificate());
		assertEquals(base64("01/0207"), applet.GetEF_HomeAddressData());
		assertEquals(base64("01/0208"), applet.GetEF_WorkAddressData());

		// After a second call, the getters for files not returned this time give null rather than
		// the data from the first read. Files 0201 and 0202 come back in both calls.
		assertEquals("", applet.ReadPublicData(false, true, false, true, false, false));
		assertEquals(base64("01/0201"), applet.GetEF_IDN_CN());
		assertEquals(base64("01/0202"), applet.GetEF_NonModifiableData());
		assertEquals(base64("01/0205"), applet.GetEF_HolderSignatureImage());
		assertNull(applet.GetEF_Photography());
		assertNull(applet.GetEF_ModifiableData());
		assertNull(applet.GetEF_RootCertificate());
		assertNull(applet.GetEF_HomeAddressData());
		assertNull(applet.GetEF_WorkAddressData());
	}

	@Test
	public void certificatesAreTheCardsOwn() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(TestReaders.SHIPPED_CARD + "/keys.p12")) {
			keys.load(in, "simulator".toCharArray());
		}
		ZFApplet applet = applet();
		applet.Initialize();
		// The simulated card builds its certificate file from this same key store, so the DER
		// bytes must match exactly.
		assertEquals(Base64.getEncoder().encodeToString(keys.getCertificate("auth").getEncoded()), applet.GetAuthCertificate());
		assertEquals(Base64.getEncoder().encodeToString(keys.getCertificate("sign").getEncoded()), applet.GetSignCertificate());
	}

	@Test
	public void signingStopsAtTheMutualAuthenticationThatTheCardRefuses() throws Exception {
		ZFApplet applet = applet();
		applet.Initialize();
		// Malformed Base64 is rejected as an invalid argument.
		assertEquals("" + ErrorCodes.E_INVALID_ARGUMENT_VALUE, applet.SignData("1234", "not base64!"));
		assertEquals("" + ErrorCodes.E_INVALID_ARGUMENT_VALUE, applet.SignChallenge("1234", "not base64!"));
		// Well-formed input does reach signing, but the simulated card answers every MUTUAL
		// AUTHENTICATE with 6300, so signing ends in the general error.
		assertEquals("" + ErrorCodes.E_PKI_SIGN_GENERAL, applet.SignData("1234", "ZGF0YQ=="));
		assertEquals("" + ErrorCodes.E_PKI_SIGN_GENERAL, applet.SignChallenge("1234", "ZGF0YQ=="));
		assertNull(TestReaders.idCardReader().getPKIFacade().MutualAuthentication(new byte[72]));
	}

	@Test
	public void mainsRunOnTheShippedReaders() throws Exception {
		// Captures standard output so that both mains' printed results can be inspected. The
		// finally block restores the console even if a main throws.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ReaderManagement.main(new String[0]);
			ZFApplet.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// Passing the output as the message shows everything that was printed when the check
		// fails.
		assertTrue(out.toString(), out.toString().contains("Card Version: 1"));
		assertTrue(out.toString(), out.toString().contains(base64("01/0208")));
	}
}
