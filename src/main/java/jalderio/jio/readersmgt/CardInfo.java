/*
 * Each getter returns its stored field when it is already set. Otherwise it creates a fresh ID,
 * card-management or MOC application object on the reader's Card, selects it and stores what it
 * reads. The "already set" test is null for arrays, above zero for MaxFailedMatch and non-zero for
 * CardVersion. A failed selection therefore leaves the field unset, and the next call reads the
 * card again. getCardCryptogram is the one method that stores nothing.
 */
package jalderio.jio.readersmgt;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;
import jalderio.jio.applications.CMApplication;
import jalderio.jio.applications.IDApplication;
import jalderio.jio.applications.MOCApplication;

/**
 * Reads card info on first request and stores it in private variables, to
 * minimize the I/O; if the caller application gets one of the info more than
 * once, the stored value is returned.
 */
public class CardInfo{
	private CardReader reader;
	
	private byte[] CPLC0101 ;
	private byte[] CPLC9F7F ;
	private byte[] CardSerialNumber ;
	private byte[] ChipSerialNumber ;
	private byte[] IssuerSerialNumber ;
	private byte[] IssuerReferenceNumber ;
	
	private byte[] MOCSerialNumber ;
	private byte[] MOCAppletState ;
	/**
	 * -1 means not yet read; the getter treats any value of zero or less as unread, so a card
	 * reporting 0 is queried on every call.
	 */
	private long MaxFailedMatch = -1;
	private byte[] MOCAlgorithmVersion ;

	/**
	 * 0 means not yet read, so a card version of 0 is fetched again on each call.
	 */
	private int CardVersion ;
	
	public CardInfo(CardReader reader) {
		super();
		this.reader = reader;
	}
	
	public byte[] getCardSerialNumber() throws MiddlewareException {
		
		if (CardSerialNumber != null)
			return CardSerialNumber;
		
		// getSmartCard may connect here and throws MiddlewareException when no card is present.
		IDApplication idApp = new IDApplication(reader.getSmartCard());
		
		if (idApp.selectApplication()){
			CardSerialNumber = idApp.getCardSerialNumber();
		}
		
		// Null when the ID application could not be selected.
		return CardSerialNumber;
	}
	
	public byte[] getCPLC0101() throws MiddlewareException {
		
		if (CPLC0101 != null)
			return CPLC0101;
		
		CMApplication cmApp = new CMApplication(reader.getSmartCard());
		
		// CPLC0101 and CPLC9F7F come from two different card-management calls, each with its own
		// selection.
		if (cmApp.selectApplication())
			CPLC0101 = cmApp.getCPLCTag0101();
		
		return CPLC0101;		
	}
	
	public byte[] getChipSerialNumber() throws MiddlewareException {
		if (ChipSerialNumber != null)
			return ChipSerialNumber;
		
		IDApplication idApp = new IDApplication(reader.getSmartCard());
		
		if (idApp.selectApplication()){
			ChipSerialNumber =  idApp.getChipSerialNumber();
		}
		
		return ChipSerialNumber;
	}

	public byte[] getCPLC9F7F() throws MiddlewareException {
		
		if (CPLC9F7F != null)
			return CPLC9F7F;
		
		CMApplication cmApp = new CMApplication(reader.getSmartCard());
		
		if (cmApp.selectApplication())
			CPLC9F7F = cmApp.getCPLC();
		
		return CPLC9F7F;		
	}
	
	public byte[] getIssuerReferenceNumber() throws MiddlewareException {
		if (IssuerReferenceNumber != null)
			return IssuerReferenceNumber;

		IDApplication idApp = new IDApplication(reader.getSmartCard());

		if (idApp.selectApplication()) {
			IssuerReferenceNumber = idApp.getIssuerReferenceNumber();
		}

		return IssuerReferenceNumber;
	}
	
	public byte[] getIssuerSerialNumber() throws MiddlewareException {
		if (IssuerSerialNumber != null)
			return IssuerSerialNumber;

		IDApplication idApp = new IDApplication(reader.getSmartCard());

		if (idApp.selectApplication()) {
			IssuerSerialNumber = idApp.getIssuerSerialNumber();
		}

		return IssuerSerialNumber;
	}
	
	public long getMaxFailedMatch() throws MiddlewareException {
		
		// A cached value of 0 fails this test as well as the initial -1.
		if (MaxFailedMatch > 0)
			return MaxFailedMatch;
		
		MOCApplication mocApp = new MOCApplication(reader.getSmartCard());
		
		if (mocApp.selectApplication()){
			// The returned bytes' hex form is parsed as a base-16 number; for example, two bytes
			// 00 05 give 5. A value that does not fit in a long makes parseLong throw
			// NumberFormatException.
			MaxFailedMatch = Long.parseLong(Utils.ByteArrayToHex(mocApp.getMaxFailedMatch()),16);
		}
		
		return MaxFailedMatch;
	}

	public byte[] getMOCAlgorithmVersion() throws MiddlewareException {
		if (MOCAlgorithmVersion != null)
			return MOCAlgorithmVersion;
		
		MOCApplication mocApp = new MOCApplication(reader.getSmartCard());
		
		if (mocApp.selectApplication()){
			MOCAlgorithmVersion = mocApp.getMOCAlgorithmVersion();
		}
		
		return MOCAlgorithmVersion;
	}

	public byte[] getMOCAppletState() throws MiddlewareException {
		if (MOCAppletState != null)
			return MOCAppletState;

		MOCApplication mocApp = new MOCApplication(reader.getSmartCard());

		if (mocApp.selectApplication()) {
			MOCAppletState = mocApp.getMOCAppletState();
		}

		return MOCAppletState;
	}
	
	public byte[] getMOCSerialNumber() throws MiddlewareException {
		if (MOCSerialNumber != null)
			return MOCSerialNumber;
		
		MOCApplication mocApp = new MOCApplication(reader.getSmartCard());
		
		if (mocApp.selectApplication()){
			MOCSerialNumber = mocApp.getMOCSerialNumber();
		}
		
		return MOCSerialNumber;
	}
		
	public int getCardVersion() throws MiddlewareException{
		if (CardVersion != 0)
			return CardVersion;
		
		CMApplication cmApp = new CMApplication(reader.getSmartCard());

		if (cmApp.selectApplication())
			CardVersion = cmApp.getCardVersion();
		
		return CardVersion;
	}
	
	/**
	 * The answer depends on the challenge, so it is read from the card on every call and never
	 * stored; null when the ID application cannot be selected.
	 */
	public byte[] getCardCryptogram(byte[] SMChallenge) throws MiddlewareException{
		
		IDApplication idApp = new IDApplication(reader.getSmartCard());
		
		if (idApp.selectApplication()){
			return idApp.selectFileKey(SMChallenge);
		}

		return null;
	}
}
