/*
 * Lists terminals through a static TerminalFactory, wraps each in a CardReader that tries to
 * connect, and keeps the result for selectIDCardReader. establishContext must run before
 * discoverReaders, because the factory is null until then, and closeContext sets it back to null.
 * Since the factory is static, that setup is shared by every instance. selectIDCardReader needs
 * discoverReaders first, because readers stays null until then.
 */
package jalderio.jio.readersmgt;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.CardTypeEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class ReaderManagement {

	private static TerminalFactory terminalFactory = null;
	private CardReader [] readers = null; 
	
	public void setReaders(CardReader[] readers) {
		this.readers = readers;
	}
	
	public CardReader[] getReaders() {
		return readers;
	}
	
	/**
	 * A reader whose ATR extraction fails, e.g. with no card, is still added with status
	 * DISCONNECTED. An empty terminal list gives an empty array.
	 */
	public void discoverReaders() throws MiddlewareException {

		try {
			List<CardReader> readers = new ArrayList<CardReader>();
			// Throws NullPointerException when establishContext has not run or closeContext has
			// cleared the factory.
			List<CardTerminal> terminals = terminalFactory.terminals().list();
			CardReader [] result;
			// Set before the loop so that an empty terminal list leaves an empty array rather than
			// the previous readers.
			setReaders(new CardReader[0]);
			
			Iterator<CardTerminal> iterator = terminals.iterator();
			while (iterator.hasNext()) {
				CardTerminal cardTerminal = iterator.next();
				CardReader reader = new CardReader(cardTerminal);
				
				try {
					reader.extractATR();
				} catch (MiddlewareException e) {
					e.printStackTrace();
				}
				
				readers.add(reader);
				
				// The array is rebuilt after each terminal, so for n terminals it is copied n
				// times and the last copy holds all of them in list order.
				result = new CardReader[readers.size()];
		
				for (int i = 0; i < readers.size(); i++) {
					result[i] = readers.get(i);
				}		
				
				setReaders(result);
			}
			
		} catch (CardException ex) {
			ex.printStackTrace();
			throw new MiddlewareException(ex);
		}

	}
	
	/**
	 * Returns the first reader, in terminal-list order, whose type CardTypeEnum accepts as an ID
	 * card, or null when none does.
	 */
	public CardReader selectIDCardReader() {
		for (int i = 0; i < readers.length; i++) {
			if (CardTypeEnum.isUAE_ID_Card(readers[i].getType()))
				return readers[i];
			
		}
		
		return null;
	}

	public void closeContext() throws MiddlewareException {

		terminalFactory= null;

	}


	public void establishContext() throws MiddlewareException {

		terminalFactory = TerminalFactory.getDefault();

	}

	public static void main(String[] args) throws Exception {

		ReaderManagement readers = new ReaderManagement();
		
		readers.establishContext();
		
		readers.discoverReaders();
		
	}
}
