/*
 * Stand-in for the PC/SC card readers, which are a device: a security provider whose
 * TerminalFactory of type "Simulated" lists the sub-folders of the folder named by the system
 * property simulator.readers (default stubs/readers) as card terminals, in name order, read again
 * each time the list is asked for. Chosen with
 * -Djava.security.properties=stubs/simulator.security -Djavax.smartcardio.TerminalFactory.DefaultType=Simulated
 */
package simulator;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class SimulatorProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public SimulatorProvider() {
		super("Simulator", "1.0", "Simulated card readers");
		put("TerminalFactory.Simulated", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	static class Terminals extends CardTerminals {

		@Override
		public List<CardTerminal> list(State state) {
			File[] folders = new File(System.getProperty("simulator.readers", "stubs/readers")).listFiles(File::isDirectory);
			List<CardTerminal> terminals = new ArrayList<CardTerminal>();
			if (folders == null)
				return terminals;
			Arrays.sort(folders);
			for (File folder : folders) {
				SimulatedTerminal terminal = new SimulatedTerminal(folder);
				if (state == State.ALL || (state == State.CARD_PRESENT) == terminal.isCardPresent())
					terminals.add(terminal);
			}
			return terminals;
		}

		@Override
		public boolean waitForChange(long timeout) {
			throw new UnsupportedOperationException("not simulated");
		}
	}
}
