/*
 * Reads a caller-chosen set of public files from the ID card on the reader's connection and keeps
 * the resulting byte arrays for the getters. The constructor only stores the reader. The getters
 * return null until readPublicData has succeeded once. Each call to readPublicData builds a fresh
 * IDApplication on the reader's Card and selects it. It always reads the identity file, reads the
 * other files according to the flags, then takes all eight arrays from the application.
 */
package jalderio.jio.publicdata;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.applications.IDApplication;
import jalderio.jio.readersmgt.CardReader;

public class PublicDataFacade {
	/**
	 * Owner of the card connection; readPublicData asks it for the Card on every call.
	 */
	private CardReader reader;

	private byte[] EF_IDN_CN;
	private byte[] EF_Photography;
	private byte[] EF_ModifiableData;
	private byte[] EF_NonModifiableData;
	private byte[] EF_RootCertificate;
	private byte[] EF_HolderSignatureImage;
	private byte[] EF_HomeAddress;
	private byte[] EF_WorkAddress;

	public byte[] getEF_IDN_CN() {
		return EF_IDN_CN;
	}

	public byte[] getEF_Photography() {
		return EF_Photography;
	}

	public byte[] getEF_ModifiableData() {
		return EF_ModifiableData;
	}

	public byte[] getEF_NonModifiableData() {
		return EF_NonModifiableData;
	}

	public byte[] getEF_RootCertificate() {
		return EF_RootCertificate;
	}

	public PublicDataFacade(CardReader reader) {
		super();

		System.out.println("PublicDataFacade.PublicDataFacade");
		this.reader = reader;
	}

	public void readPublicData(boolean readPhotography,
			boolean readNonModifiableData, boolean readModifiableData,
			boolean readSignatureImage, boolean readAddress,
			boolean readRootCertificate) throws MiddlewareException {

		System.out.println("PublicDataFacade.readPublicData Start");

		IDApplication idApp;

		System.out.println("Initalizing IDApplication - SC:"
				+ reader.getSmartCard());
		// getSmartCard connects on first use and throws MiddlewareException when no card is
		// present or its ATR cannot be read, so nothing below runs in that case.
		idApp = new IDApplication(reader.getSmartCard());

		// If selection returns false nothing is read and every field keeps the value from any
		// earlier call.
		if (idApp.selectApplication()) {
			idApp.readIDN_CN();
			if (readPhotography)
				idApp.readPhotography();
			if (readNonModifiableData)
				idApp.readCardHolderPersonalData();
			if (readModifiableData)
				idApp.readCardHolderData();
			if (readSignatureImage)
				idApp.readHolderSignatureImage();
			if (readRootCertificate)
				idApp.readRootCertificate();
			if (readAddress)
				idApp.readAddress();
			// All eight fields are assigned whatever the flags were, so a file whose flag was
			// false gets whatever value the application holds for it without a read.
			EF_IDN_CN = idApp.getEF_IDN_CN();
			EF_Photography = idApp.getEF_Photography();
			EF_NonModifiableData = idApp.getEF_NonModifiableData();
			EF_ModifiableData = idApp.getEF_ModifiableData();
			EF_HolderSignatureImage = idApp.getEF_HolderSignatureImage();
			EF_RootCertificate = idApp.getEF_RootCertificate();
			EF_HomeAddress = idApp.getEF_HomeAddress();
			EF_WorkAddress = idApp.getEF_WorkAddress();
		}
	}

	public byte[] getEF_HolderSignatureImage() {
		return EF_HolderSignatureImage;
	}

	public byte[] getEF_HomeAddress() {
		return EF_HomeAddress;
	}

	public byte[] getEF_WorkAddress() {
		return EF_WorkAddress;
	}

}
