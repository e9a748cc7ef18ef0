/*
 * Talks to a smart card through its basic channel: each command APDU is sent and its status word
 * checked, and 90 00 is the only full success. The select methods point the card at an application
 * or elementary file, and the read methods then fetch the selected file with READ BINARY in chunks
 * of up to 0xFD bytes, joined with Utils.mergeByteArrays. The card field must be set before any
 * command is sent.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.utils.Utils;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SmartCardApplication
{
	/**
	 * Used by every command through executeAPDU; a null value fails on the first transmit.
	 */
	protected Card card;
	
	protected ResponseAPDU executeAPDU(byte[] apdu) throws MiddlewareException
	{
		try {
			return card.getBasicChannel().transmit(new CommandAPDU(apdu));
		}
		catch (CardException e) {
			// Any transmit failure becomes the single card error code, and the original exception
			// is not attached.
			throw new MiddlewareException(ErrorCodes.E_CARD_EXCEPTION);
		}
	}
	
	protected boolean selectApplication(byte applicationID) throws MiddlewareException
	{
		/*
		 * bytes = 00 A4 04 00 0C A0 00 00 02 43 00 13 00 00 00 01 <applicationID>
		 */
		byte[] apdu = new byte[] {0x00, (byte)0xA4, 0x04, 0x00, 0x0C, (byte)0xA0, 0x00, 0x00, 0x02, 0x43, 0x00, 0x13, 0x00, 0x00, 0x00, 0x01, 0x01};
		// Lc 0x0C covers the twelve AID bytes at indexes 5 to 16, so index 16 is the AID's last
		// byte.
		apdu[16] = applicationID;
		ResponseAPDU response = executeAPDU(apdu);
		if ((response.getSW1() != 0x90) || (response.getSW2() != 0x00)) {
			return false;
		}
		return true;
	}
	
	protected boolean selectApplicationDF(byte applicationID) throws MiddlewareException
	{
		/*
		 * bytes = 00 A4 04 00 0D A0 00 00 02 43 00 13 00 00 00 01 01 <applicationID>
		 */
		byte[] apdu = new byte[] {0x00, (byte)0xA4, 0x04, 0x00, 0x0D, (byte)0xA0, 0x00, 0x00, 0x02, 0x43, 0x00, 0x13, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00};
		// Lc 0x0D makes this AID one byte longer than in selectApplication, so the variable byte
		// sits at index 17.
		apdu[17] = applicationID;
		ResponseAPDU response = executeAPDU(apdu);
		if ((response.getSW1() != 0x90) || (response.getSW2() != 0x00)) {
			return false;
		}
		return true;
	}
	
	protected boolean selectEF(byte ef1, byte ef2) throws MiddlewareException
	{
		/*
		 * 00 A4 00 00 02 <ef1> <ef2>
		 */
		byte[] apdu = new byte[] {0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};
		// P1 00 selects by a two-byte file identifier, with ef1 as the high byte and ef2 as the
		// low byte.
		apdu[5] = ef1;
		apdu[6] = ef2;
		ResponseAPDU response = executeAPDU(apdu);
		if ((response.getSW1() != 0x90) || (response.getSW2() != 0x00)) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Selects the file and reads it whole; null when the card refuses.
	 */
	protected byte[] readEF(byte ef1, byte ef2) throws MiddlewareException
	{
		if (!selectEF(ef1, ef2)) {
			return null;
		}
		return readSelectedEFBinary();
	}
	
	/**
	 * Sends the APDU; the answer's data, or null when the status is not 90 00.
	 */
	protected byte[] sendCommand(byte[] apdu) throws MiddlewareException
	{
		ResponseAPDU response = executeAPDU(apdu);
		if ((response.getSW1() != 0x90) || (response.getSW2() != 0x00)) {
			return null;
		}
		return processResponse(response);
	}
	
	protected byte[] processResponse(ResponseAPDU response)
	{
		byte[] resultBytes = response.getBytes();
		
		// getBytes ends with SW1 and SW2, so dropping the last two bytes leaves only the data.
		byte[] result = new byte[resultBytes.length - 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = resultBytes[i];
		}
				
		return result;
	}
	
	protected byte[] readSelectedEFBinary() throws MiddlewareException
	{
		byte[] binary = null;
		
		int offset = 0;
		do {
			byte[] chunk = readBinary(offset);
			
			if (chunk == null) {
				// A failed chunk discards everything read so far.
				return chunk;
			}
			
			binary = Utils.mergeByteArrays(binary, chunk);
			
			// A chunk shorter than 0xFD (253) marks the end of the file. For example, a 600-byte
			// file reads 253, 253 and then 94 bytes at offsets 0, 253 and 506.
			if (chunk.length < 0xFD) {
				break;
			}
			
			offset += 0xFD;
		} while(true);
		
		return binary;
	}
	
	protected byte[] readSelectedEFBinaryLen(int totalLength) throws MiddlewareException
	{
		byte[] binary = null;
		
		int len = 0xFD;
		
		int offset = 0;
		while(offset < totalLength) 
		{
			// This shortens only the last request. For a totalLength of 300, it reads 253 bytes at
			// 0, then 47 at 253. A totalLength of 0 returns null.
			if ((totalLength - offset) < 0xFD) {
				len = (totalLength - offset);
			}
			
			byte[] chunk = readBinaryLen(offset, len);
			
			if (chunk == null) {
				return chunk;
			}
			
			binary = Utils.mergeByteArrays(binary, chunk);
			offset += 0xFD;
		}
		
		return binary;
	}	
	
	protected byte[] readBinary(int offset) throws MiddlewareException
	{
		// P1 and P2 carry the offset's high and low bytes.
		byte offset1 = (byte)(offset >> 8);
		byte offset2 = (byte)(offset & 0xFF);
		byte len = (byte)0xFD;
		
		byte[] command = new byte[] { 0x0, (byte)0xB0, offset1, offset2, len };
		
		ResponseAPDU response = executeAPDU(command);
		if ((response.getSW1() == 0x90) && (response.getSW2() == 0x00))
		{
			return processResponse(response);
		}
		else if (response.getSW1() == 0x61) {
			// A 61 status is accepted as a successful read too.
			return processResponse(response);
			
		} else if (response.getSW1() == 0x6C) {
			offset1 = (byte)(offset >> 8);
			offset2 = (byte)(offset & 0xFF);
			// The 6C status gives the exact length the card will return in SW2, and the command is
			// resent once with it.
			len = (byte)response.getSW2();
			
			command = new byte[] { 0x0, (byte)0xB0, offset1, offset2, len };
			
			//retry
			response = executeAPDU(command);
			if ((response.getSW1() == 0x90) && (response.getSW2() == 0x00))
			{
				return processResponse(response);
			}		
		} else if ((response.getSW1() == 0x6B) && (offset > 0)) {
			//the offset is the end of the file: no bytes are left
			return new byte[0];
		}
		
		// Reached for any other status, for a failed retry, or for 6B at offset 0.
		return null;
	}
	
	/**
	 * Unlike readBinary, this method does not accept a 61 status and does not map 6B to an empty
	 * array.
	 */
	protected byte[] readBinaryLen(int offset, int length) throws MiddlewareException
	{
		byte offset1 = (byte)(offset >> 8);
		byte offset2 = (byte)(offset & 0xFF);
		
		byte[] command = new byte[] { 0x0, (byte)0xB0, offset1, offset2, (byte)length };
		
		ResponseAPDU response = executeAPDU(command);
		
		if ((response.getSW1() == 0x90) && (response.getSW2() == 0x00))
		{
			return processResponse(response);
		}
		else if (response.getSW1() == 0x6C) {
			offset1 = (byte)(offset >> 8);
			offset2 = (byte)(offset & 0xFF);
			length = (byte)response.getSW2();
			
			command = new byte[] { 0x0, (byte)0xB0, offset1, offset2, (byte)length };
			
			//retry
			response = executeAPDU(command);
			if ((response.getSW1() == 0x90) && (response.getSW2() == 0x00))
			{
				return processResponse(response);
			}				
		}
		
		return null;
	}
}
