/*
 * Stand-in for an ID card, which is a device: it answers the commands of the card protocol from
 * its folder: "atr" (hex text), "keys.p12" (key entries "auth" and "sign", store password
 * "simulator"), and a sub-folder an application, named by its id, with a file a file id or GET
 * DATA tag. It builds file 0501 of application 02 from the two certificates in keys.p12. It holds
 * no secure-messaging key, so it refuses every MUTUAL AUTHENTICATE.
 */
package simulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SimulatedCard extends Card {

	static final char[] KEY_STORE_PASSWORD = "simulator".toCharArray();

	private static final byte[] AID_PREFIX = HexFormat.of().parseHex("A000000243001300000001");

	private final File folder;
	private final ATR atr;
	private final CardChannel channel = new Channel();

	private String application;
	private byte[] selectedFile;
	private String signingKey;
	private byte[] keptSignature;

	public SimulatedCard(File folder) throws CardException {
		this.folder = folder;
		try {
			atr = new ATR(HexFormat.of().parseHex(new String(Files.readAllBytes(new File(folder, "atr").toPath())).trim()));
		} catch (IOException | IllegalArgumentException e) {
			throw new CardException("Unreadable ATR in " + folder, e);
		}
	}

	@Override
	public ATR getATR() {
		return atr;
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		return channel;
	}

	@Override
	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public void beginExclusive() {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public void endExclusive() {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public void disconnect(boolean reset) {
	}

	/**
	 * Answers one command.
	 */
	ResponseAPDU process(CommandAPDU command) throws CardException {
		try {
			byte[] data = command.getData();
			switch (command.getINS()) {
			case 0xA4: // SELECT
				return command.getP1() == 0x04 ? selectApplication(data) : selectFile(data);
			case 0xB0: // READ BINARY
				return readBinary((command.getP1() << 8) | command.getP2(), command.getNe());
			case 0xCA: // GET DATA
				return answer(file(application, String.format("%02X%02X", command.getP1(), command.getP2())));
			case 0x88: // INTERNAL AUTHENTICATE
				return answer(sign("auth", data));
			case 0x84: // GET CHALLENGE
				byte[] challenge = new byte[command.getNe()];
				new SecureRandom().nextBytes(challenge);
				return answer(challenge);
			case 0x82: // MUTUAL AUTHENTICATE
				return status(0x6300);
			case 0x22: // MSE SET
				return setKey(data[data.length - 1]);
			case 0x2A: // PSO COMPUTE DIGITAL SIGNATURE
				if (signingKey == null)
					return status(0x6985);
				byte[] signature = sign(signingKey, data);
				if (command.getNe() > 0)
					return answer(signature);
				keptSignature = signature;
				return status(0x9000);
			case 0xC0: // GET RESPONSE
				return keptSignature == null ? status(0x6985) : answer(keptSignature);
			default:
				return status(0x6D00);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new CardException("Card folder " + folder + " unreadable", e);
		}
	}

	private ResponseAPDU selectApplication(byte[] aid) {
		if (aid.length != AID_PREFIX.length + 1 || !Arrays.equals(AID_PREFIX, Arrays.copyOf(aid, AID_PREFIX.length)))
			return status(0x6A82);
		String id = String.format("%02X", aid[AID_PREFIX.length]);
		if (!new File(folder, id).isDirectory() && !(id.equals("02") && keyStoreFile().isFile()))
			return status(0x6A82);
		application = id;
		selectedFile = null;
		return status(0x9000);
	}

	private ResponseAPDU selectFile(byte[] fileId) throws IOException, GeneralSecurityException {
		byte[] content = application == null ? null : file(application, HexFormat.of().withUpperCase().formatHex(fileId));
		if (content == null)
			return status(0x6A82);
		selectedFile = content;
		return status(0x9000);
	}

	private ResponseAPDU readBinary(int offset, int length) {
		if (selectedFile == null)
			return status(0x6985);
		int remaining = selectedFile.length - offset;
		if (remaining <= 0)
			return status(0x6B00);
		if (remaining < length)
			return status(0x6C00 | remaining);
		return answer(Arrays.copyOfRange(selectedFile, offset, offset + length));
	}

	private ResponseAPDU setKey(byte keyIndex) {
		if (keyIndex != 0x03 && keyIndex != 0x04)
			return status(0x6A82);
		signingKey = keyIndex == 0x03 ? "auth" : "sign";
		return status(0x9000);
	}

	/**
	 * @return the file of the application, or null when there is none.
	 */
	private byte[] file(String app, String name) throws IOException, GeneralSecurityException {
		if ("02".equals(app) && "0501".equals(name))
			return certificatesFile();
		File file = new File(new File(folder, String.valueOf(app)), name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/**
	 * The container that PKIFacade parses: a directory of two certificate records (object ids 1
	 * and 2), then each certificate as its length, its object id and its DER bytes.
	 */
	private byte[] certificatesFile() throws IOException, GeneralSecurityException {
		KeyStore keys = keyStore();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x00, 0x00, 0x05, 0x00, 0x00, 0x01, 0x00, 0x05, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00 });
		String[] aliases = { "auth", "sign" };
		for (int i = 0; i < aliases.length; i++) {
			byte[] der = keys.getCertificate(aliases[i]).getEncoded();
			out.write(new byte[] { (byte) (0x80 | (der.length >> 8)), (byte) der.length, (byte) (i + 1) });
			out.write(der);
		}
		return out.toByteArray();
	}

	/**
	 * RSA with PKCS#1 v1.5 padding of the data as given, with the private key of the entry.
	 */
	private byte[] sign(String alias, byte[] data) throws IOException, GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, (PrivateKey) keyStore().getKey(alias, KEY_STORE_PASSWORD));
		return cipher.doFinal(data);
	}

	private KeyStore keyStore() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile())) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		return keys;
	}

	private File keyStoreFile() {
		return new File(folder, "keys.p12");
	}

	private static ResponseAPDU answer(byte[] data) {
		if (data == null)
			return status(0x6A82);
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) 0x90;
		return new ResponseAPDU(response);
	}

	private static ResponseAPDU status(int sw) {
		return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
	}

	private class Channel extends CardChannel {

		@Override
		public Card getCard() {
			return SimulatedCard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			return process(command);
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException("not simulated");
		}

		@Override
		public void close() {
			throw new IllegalStateException("The basic channel can't be closed");
		}
	}
}
