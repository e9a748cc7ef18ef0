/*
 * Stand-in for one PC/SC card reader, which is a device: a folder, named as the terminal, that
 * holds a card where it has a file "atr".
 */
package simulator;

import java.io.File;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

public class SimulatedTerminal extends CardTerminal {

	private final File folder;

	public SimulatedTerminal(File folder) {
		this.folder = folder;
	}

	@Override
	public String getName() {
		return folder.getName();
	}

	@Override
	public Card connect(String protocol) throws CardException {
		if (!isCardPresent())
			throw new CardNotPresentException("No card in " + getName());
		return new SimulatedCard(folder);
	}

	@Override
	public boolean isCardPresent() {
		return new File(folder, "atr").isFile();
	}

	@Override
	public boolean waitForCardPresent(long timeout) {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public boolean waitForCardAbsent(long timeout) {
		throw new UnsupportedOperationException("not simulated");
	}

	@Override
	public String toString() {
		return getName();
	}
}
