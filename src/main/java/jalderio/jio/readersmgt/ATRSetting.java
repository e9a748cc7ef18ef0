/*
 * Classifies a card by its answer-to-reset bytes against fixed hex lists for production ID cards,
 * test cards and SAM cards. Each method returns false for a null ATR. Otherwise it converts the
 * ATR to hex with Utils.ByteArrayToHex and compares that string, ignoring case, with each constant
 * of its list in turn, returning true on the first match. CardReader calls these in the order
 * production, SAM, test, and the first true decides the card type.
 */
package jalderio.jio.readersmgt;

import jalderio.ae.utils.Utils;

public class ATRSetting {
	
	//	Production ID cards	
	static String PROD_ATR1 = "3B6A00008065A20130013D72D641";
	static String PROD_ATR2 = "3B6A00008065A20131013D72D641";
		
	static String PROD_ATR3	= "3B7A9500008065A20130013D72D641";
	static String PROD_ATR4	= "3B7A9500008065A20131013D72D641";
		
	static String PROD_ATR5	= "3B8A80018065A20131013D72D641A5";

	//Test Cards:
	static String TEST_ATR1 = "3B6A00008065A20130013D72D641";
	static String TEST_ATR2 = "3B6A00008065A20131013D72D641";
	static String TEST_ATR3 = "3B7A9500008065A20130013D72D641";
	static String TEST_ATR4 = "3B7A9500008065A20131013D72D641";
	static String TEST_ATR5 = "3B8A80018065A20131013D72D641A5";

	//SAM card 
	static String SAM_ATR1 = "3B7F110000804100574A2D49444D3634837F9000";
	static String SAM_ATR2 = "3BFF9500FF400A8031E873F62113674A474860314200";
	static String SAM_ATR3 = "3B781800000153414D20454155";

	/**
	 * Only a whole-string match counts, so an ATR with one extra trailing byte gives two more hex
	 * digits and fails every comparison.
	 */
	public static boolean Is_UAE_TestCard(byte[] ATR){

		if (ATR ==null) return false;
		
		if (TEST_ATR1.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (TEST_ATR2.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (TEST_ATR3.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (TEST_ATR4.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (TEST_ATR5.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
				
		return false;
	}
	

	/**
	 * The hex form is rebuilt for each comparison, so a non-matching ATR is converted five times.
	 */
	public static boolean Is_UAE_Card(byte []ATR)
	{
		if (ATR ==null) return false;
		
		if (PROD_ATR1.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (PROD_ATR2.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (PROD_ATR3.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (PROD_ATR4.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (PROD_ATR5.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;

		return false;
	}
	
	/**
	 * Three patterns, checked the same way; CardReader tries this list only after the production
	 * list has failed.
	 */
	public static boolean Is_UAE_SAM(byte[] ATR){
		
		if (ATR ==null) return false;
		
		if (SAM_ATR1.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (SAM_ATR2.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		if (SAM_ATR3.equalsIgnoreCase(Utils.ByteArrayToHex(ATR, "")))
			return true;
		
		return false;
	}
	

}
