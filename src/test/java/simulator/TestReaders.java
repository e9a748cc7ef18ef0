package simulator;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.readersmgt.CardReader;
import jalderio.jio.readersmgt.ReaderManagement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Lays out readers for the card readers' stand-in in a test's folder, and points it at them.
 */
public class TestReaders {

	public static final File SHIPPED_CARD = new File("stubs/readers/reader2-idcard");

	public static final String SAM_ATR = "3B781800000153414D20454155";

	/**
	 * Points the stand-in at the folder; null, at the shipped readers.
	 */
	public static void use(File readers) {
		if (readers == null)
			System.clearProperty("simulator.readers");
		else
			System.setProperty("simulator.readers", readers.getPath());
	}

	/**
	 * A reader; with an ATR, it holds a card that has no files.
	 */
	public static void reader(File readers, String name, String atr) throws IOException {
		File folder = new File(readers, name);
		folder.mkdirs();
		if (atr != null)
			Files.writeString(new File(folder, "atr").toPath(), atr);
	}

	/**
	 * A reader holding a copy of the shipped card, of the card version given.
	 */
	public static void card(File readers, String name, int version) throws IOException {
		Path target = new File(readers, name).toPath();
		try (Stream<Path> files = Files.walk(SHIPPED_CARD.toPath())) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, target.resolve(SHIPPED_CARD.toPath().relativize(file)));
		}
		Files.write(target.resolve("04/0101"), new byte[] { (byte) version, 0x00 });
	}

	/**
	 * The reader holding the ID card, as ReaderManagement finds it.
	 */
	public static CardReader idCardReader() throws MiddlewareException {
		ReaderManagement management = new ReaderManagement();
		management.establishContext();
		management.discoverReaders();
		return management.selectIDCardReader();
	}

	public static byte[] read(String file) throws IOException {
		return Files.readAllBytes(new File(SHIPPED_CARD, file).toPath());
	}
}
