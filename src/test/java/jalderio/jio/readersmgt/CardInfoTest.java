/*
 * Checks CardInfo and PKIFacade against a card's files. Each CardInfo getter must equal the bytes
 * that TestReaders.read gives for the same application and file, and a file written into a fresh
 * card must come back whole. The card cryptogram must decrypt back to its challenge, and the
 * serial number and challenges must come from the card.
 */
package jalderio.jio.readersmgt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jalderio.jio.pki.PKIFacade;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulator.TestReaders;

/**
 * The card's information, read from the shipped card.
 */
public class CardInfoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void shippedReaders() {
		TestReaders.use(null);
	}

	@Test
	public void cardInfoReadsEachFileAndObject() throws Exception {
		CardInfo info = TestReaders.idCardReader().getCardInfo();
		assertArrayEquals(TestReaders.read("01/0302"), info.getChipSerialNumber());
		assertArrayEquals(TestReaders.read("01/0303"), info.getIssuerSerialNumber());
		assertArrayEquals(TestReaders.read("01/0304"), info.getIssuerReferenceNumber());
		assertArrayEquals(TestReaders.read("04/9F7F"), info.getCPLC9F7F());
		assertArrayEquals(TestReaders.read("04/0101"), info.getCPLC0101());
		assertArrayEquals(TestReaders.read("03/0401"), info.getMOCSerialNumber());
		assertArrayEquals(TestReaders.read("03/0402"), info.getMOCAppletState());
		// The maximum failed match count is compared as the number 5, not as the file's bytes.
		assertEquals(5, info.getMaxFailedMatch());
		assertArrayEquals(TestReaders.read("03/0404"), info.getMOCAlgorithmVersion());
	}

	@Test
	public void aFileOfExactlyOneReadIsReadWhole() throws Exception {
		TestReaders.card(folder.getRoot(), "card", 1);
		byte[] chipSerialNumber = new byte[253];
		Arrays.fill(chipSerialNumber, (byte) 0x5A);
		// The file is overwritten before TestReaders.use, so the reader built afterwards sees the
		// 253 bytes.
		Files.write(new File(folder.getRoot(), "card/01/0302").toPath(), chipSerialNumber);
		TestReaders.use(folder.getRoot());
		assertArrayEquals(chipSerialNumber, TestReaders.idCardReader().getCardInfo().getChipSerialNumber());
	}

	@Test
	public void cardCryptogramIsTheChallengeSignedWithTheAuthenticationKey() throws Exception {
		CardReader reader = TestReaders.idCardReader();
		PKIFacade facade = reader.getPKIFacade();
		facade.exportCertificates();
		byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Decrypting with the authentication certificate's public key under RSA PKCS#1 gives the
		// challenge back only if the card signed it with the matching private key.
		cipher.init(Cipher.DECRYPT_MODE, facade.getAuthCertificate().getPublicKey());
		assertArrayEquals(challenge, cipher.doFinal(reader.getCardInfo().getCardCryptogram(challenge)));
	}

	@Test
	public void serialNumberComesFromTheCplcAndChallengesAreNew() throws Exception {
		PKIFacade facade = TestReaders.idCardReader().getPKIFacade();
		// Bytes 13 to 20 of the CPLC answer, counted from its 9F 7F header, form the 8-byte serial
		// number.
		assertArrayEquals(Arrays.copyOfRange(TestReaders.read("04/9F7F"), 13, 21), facade.GetSerialNumber());
		byte[] challenge = facade.GetChallenge();
		assertEquals(8, challenge.length);
		assertFalse(Arrays.equals(challenge, facade.GetChallenge()));
	}
}
