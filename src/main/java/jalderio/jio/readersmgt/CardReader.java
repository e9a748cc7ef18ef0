/*
 * Wraps one smartcardio terminal. It connects to the card on demand, records its ATR, status and
 * type code, and hands out one CardInfo, PublicDataFacade and PKIFacade per reader, created on
 * first request and reused. extractATR is the one place that connects; getSmartCard and getATR
 * call it while nothing is held yet. Status and type are int codes taken from CardStatusEnum and
 * CardTypeEnum.
 */
package jalderio.jio.readersmgt;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.CardStatusEnum;
import jalderio.ae.readersmgt.CardTypeEnum;
import jalderio.jio.pki.PKIFacade;
import jalderio.jio.publicdata.PublicDataFacade;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class CardReader {
	private CardTerminal terminal;
	private Card cardHandle;
	private CardInfo cardInfo;
	private PublicDataFacade publicDataFacade;
	private PKIFacade pkiFacade;

	private String readerName;
	private byte[] ATR;
	private int status;
	private int type;

	/**
	 * Leaves terminal and reader name unset; only status is initialised.
	 */
	public CardReader() {
		super();

		this.setStatus(CardStatusEnum.DISCONNECTED);
	}

	public CardReader(CardTerminal terminal) {
		super();
		this.terminal = terminal;
		this.setReaderName(terminal.getName());
		this.setStatus(CardStatusEnum.DISCONNECTED);
	}

	/**
	 * Failures are printed and swallowed, so a missing card or unreadable ATR gives null instead
	 * of an exception.
	 */
	public byte[] getATR() {
		if (ATR == null) {
			try {
				extractATR();
			} catch (MiddlewareException e) {
				e.printStackTrace();
			}
		}
		return ATR;
	}

	public void extractATR() throws MiddlewareException {

		try {
			// With no card the status stays as it was, usually DISCONNECTED from the constructor.
			if (!terminal.isCardPresent()) {
				throw new MiddlewareException(
						"no card present at: " + terminal,
						ErrorCodes.E_NO_CARDS_PRESENT);

			} else {
				// The protocol "*" lets smartcardio use any protocol the card supports; each call
				// reconnects and replaces the held handle.
				cardHandle = terminal.connect("*");

				if (cardHandle == null) {
					this.setStatus(CardStatusEnum.CONNECTION_FAILED);
					return;
				} else {

					ATR atr = cardHandle.getATR();

					// This throws after cardHandle is already set, so a later getSmartCard returns
					// that handle without retrying.
					if ((atr == null) || (atr.getBytes() == null)){
						throw new MiddlewareException(
								"Can not extract ATR", ErrorCodes.E_GET_ATR);
					} else {
						this.setATR(atr.getBytes());
						this.setStatus(CardStatusEnum.CONNECTED);
					}

					// First match wins: an ATR found in the production list is never tested
					// against the SAM or test lists.
					if (ATRSetting.Is_UAE_Card(this.getATR()))
						this.setType(CardTypeEnum.UAE_ID_CARD);
					else if (ATRSetting.Is_UAE_SAM(this.getATR()))
						this.setType(CardTypeEnum.SAGEM_SAM_CARD);
					else if (ATRSetting.Is_UAE_TestCard(this.getATR()))
						this.setType(CardTypeEnum.UAE_ID_TEST_CARD);
					else
						this.setType(CardTypeEnum.UNKNOWN_CARD);
				}
			}
		} catch (CardException ex) {
			// Only the message is carried over; no error code is given.
			throw new MiddlewareException(ex.getMessage());
		}

	}

	public CardInfo getCardInfo() {
		if (cardInfo == null) {
			cardInfo = new CardInfo(this);
		}

		return cardInfo;
	}

	/**
	 * Connects on first call; throws, as extractATR does, when no card is present or its ATR
	 * can't be read.
	 */
	public Card getSmartCard() throws MiddlewareException {
		if (cardHandle == null)
			extractATR();

		return cardHandle;
	}

	public PublicDataFacade getPublicDataFacade() throws MiddlewareException {
		if (publicDataFacade == null) {
			publicDataFacade = new PublicDataFacade(this);
		}

		return publicDataFacade;
	}

	/**
	 * Unlike getPublicDataFacade it declares no exception; both just create the facade once.
	 */
	public PKIFacade getPKIFacade() {
		if (pkiFacade == null) {
			pkiFacade = new PKIFacade(this);
		}

		return pkiFacade;
	}

	public void setATR(byte[] ATR) {
		this.ATR = ATR;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setReaderName(String readerName) {
		this.readerName = readerName;
	}

	public String getReaderName() {
		return readerName;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}
}
