package jalderio.jio.webcomponents;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;
import jalderio.jio.readersmgt.CardReader;
import jalderio.jio.readersmgt.ReaderManagement;
import jalderio.jio.sm.LocalSecureMessaging;

import java.awt.Graphics;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.swing.JApplet;

@SuppressWarnings("restriction")
public class ZFApplet extends JApplet {

  private static final long serialVersionUID = 1L;
  private ReaderManagement readersMgt = new ReaderManagement();
  private CardReader reader = null;
  private static final String version = "2.8.1.0";

  @Override
  public void init() {
    // THIS METHOD IS CALLED WHEN THE APPLET IS LOADED TO THE CLIENT SIDE.
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      // initialization failures are ignored
    }
  }

  private void jbInit() throws Exception
  {
    this.getContentPane().setLayout(null);
    this.setSize(200, 200);
  }

  public String GetAppletVersion(){
	  return version;  
  }
  
  //WE DID NOT PAINT THE APPLET FOR NOW....
  public void paint(Graphics g)
  {
    super.paint(g);    
  }
  
  /**
   * Initialize the reader management, which determines the card reader list.
   * This is the first function to call when starting to use the CPI
   * @return E_NO_PCSC_READERS, E_NO_CARDS_PRESENT, or the error code of finding the readers
   */
  public String Initialize(){
    String error = AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        try
        {
          readersMgt.establishContext();
          readersMgt.discoverReaders();
        }
        catch (MiddlewareException ex)
        {
          return ""+ex.getCode();
        }             
              return null;

      }
    });
    if (error != null){
      return error;
    }
    if(readersMgt.getReaders()== null || readersMgt.getReaders().length==0 )
    {
      return ""+ErrorCodes.E_NO_PCSC_READERS;
    }
    
    reader = readersMgt.selectIDCardReader();
    //reader has an active ID card
    if (reader==null){
      return ""+ErrorCodes.E_NO_CARDS_PRESENT;
    }
    
    return "";
  }
  
  /**
   * Get the Card Version from the reader selected by Initialize function. 
   * @return Card Version
   */
  public String GetCardVersion(){
    
    return AccessController.doPrivileged(new PrivilegedAction<String>() { 
      public String run() {
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try{
          return ""+reader.getCardInfo().getCardVersion();
        } catch (MiddlewareException e){
          return ""+e.getCode();
        }
      }
    });

  }
  
  /**
   * <p>Get the Card Serial Number from the reader selected by Initialize function. 
   * 
   * @return Card Serial Number in ascii hex format
   * 
   */
  public String GetCardSerialNumber(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        byte[] CSN = null;

        try
        {
          CSN =reader.getCardInfo().getCardSerialNumber();
        }
        catch(MiddlewareException e)
        {
          return (""+e.getCode());
        }
        return Utils.ByteArrayToHex(CSN);
      }
    });
  }
  
  /**
   * Sign an arbitrary data
   * @param PIN
   * @param data Base64 data to sign
   * @return Base64 DigitalSignature or errorCode or E_INVALID_ARGUMENT_VALUE
   */
  public String SignData(final String PIN,final String data){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        LocalSecureMessaging sm = new LocalSecureMessaging(); 
        byte[] signature;
        String b64Sig="";
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          byte[] dataBytes = Utils.Base64ToByteArray(data);
          signature = reader.getPKIFacade().signData(PIN, dataBytes, sm);
          b64Sig = Utils.ByteArrayToBase64(signature);
          System.out.println("Base64 Signature: " + b64Sig);
          return b64Sig;
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());
        } catch (IOException e) {
          return String.valueOf(ErrorCodes.E_INVALID_ARGUMENT_VALUE);
        }        
      }
    });
  }
  
  
  /**
   * Sign a challenge
   * @param PIN
   * @param challenge Base64 challenge to sign
   * @return Base64 DigitalSignature or errorCode or E_INVALID_ARGUMENT_VALUE
   */
  public String SignChallenge(final String PIN,final String challenge){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        LocalSecureMessaging sm = new LocalSecureMessaging(); 
        byte[] signature;
        String b64Sig="";
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          byte[] dataBytes = Utils.Base64ToByteArray(challenge);
          signature = reader.getPKIFacade().signChallenge(PIN, dataBytes, sm);
          b64Sig = Utils.ByteArrayToBase64(signature);
          System.out.println("Base64 Signature: " + b64Sig);
          return b64Sig;
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());
        } catch (IOException e) {
          return String.valueOf(ErrorCodes.E_INVALID_ARGUMENT_VALUE);
        }        
      }
    });
  }
  
  /**
   * Retrieve the authentication certificate.
   * @return the authentication certificate in Base64
   */
  public String GetAuthCertificate(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        Certificate cert;
        String b64Cert = "";
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          reader.getPKIFacade().exportCertificates();
          cert = reader.getPKIFacade().getAuthCertificate();
          try {
            b64Cert = Utils.ByteArrayToBase64(cert.getEncoded());
          } catch (CertificateEncodingException e) {
            e.printStackTrace();
          }
          
        } catch (MiddlewareException e) {
          e.printStackTrace();
          return String.valueOf(e.getCode());
        }
        
        return b64Cert;
      }
    });
  }
  
  /**
   * Retrieve the signature certificate.
   * @return the signature certificate in Base64
   */
  public String GetSignCertificate(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        Certificate cert;
        String b64Cert = "";
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          reader.getPKIFacade().exportCertificates();
          cert = reader.getPKIFacade().getSignCertificate();
          try {
            b64Cert = Utils.ByteArrayToBase64(cert.getEncoded());
          } catch (CertificateEncodingException e) {
            e.printStackTrace();
          }
          
        } catch (MiddlewareException e) {
          e.printStackTrace();
          return String.valueOf(e.getCode());
        }
        
        return b64Cert;
      }
    });
  }
  
  /**
   * Read public data from the card. 
   * E_WEB_COMPONENT_NOT_INITIALIZED  
   * 
   *  
   * @param ReadPhotography get photography into EF_Photography
   * @param ReadNonModifiableData get all non-modifiable data into EF_NonModifiableData 
   * @param ReadModifiableData get all modifiable data into EF_ModifiableData
   * @param ReadSingatureImage read the signature image into EF_HolderSignatureImage
   * @param ReadAddress read all Address data into EF_HomeAddressData and EF_WorkAddressData
   * @param ReadRootCertificate read into EF_RootCertificate
   * @return: resulted error code (or "" if no error) 
   *     
   */
  public String ReadPublicData(final boolean ReadPhotography,
      final boolean ReadNonModifiableData,
      final boolean ReadModifiableData,
      final boolean ReadSingatureImage,
      final boolean ReadAddress,
      final boolean ReadRootCertificate)
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        try{
          if (reader==null){
            return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
          }
          reader.getPublicDataFacade().readPublicData(ReadPhotography, ReadNonModifiableData, ReadModifiableData, ReadSingatureImage, ReadAddress, ReadRootCertificate);

          //check it is really an ID card
          reader.getCardInfo().getCardSerialNumber();

          return "";
        }
        catch (MiddlewareException ex)
        {
          ex.printStackTrace();
          return ""+ex.getCode();
        } 
        catch (Exception ex)
        {
          ex.printStackTrace();
          return ""+ErrorCodes.E_ERROR_RETRIEVING_PUBLIC_DATA;
        }
      }
    });
  }
  
  /**
   * get the IDN CN field after reading public data from the smart card
   * @return Base 64 encoded IDN CN field
   */
  public String GetEF_IDN_CN(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_IDN_CN();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          e.printStackTrace();
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * get HolderSignatureImage after reading public data from the smart card
   * @return Base 64 encoded HolderSignatureImage field
   */
  public String GetEF_HolderSignatureImage(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_HolderSignatureImage();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          e.printStackTrace();
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * get photography after reading public data from the smart card
   * @return Base 64 encoded photography. 
   */
  public String GetEF_Photography(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_Photography();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * get modifiable data after reading public data from the smart card
   * @return Base 64 encoded modifiable data
   */
  public String GetEF_ModifiableData(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_ModifiableData();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * get non modifiable data after reading public data from the smart card
   * @return Base 64 encoded non modifiable data
   */
  public String GetEF_NonModifiableData() 
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_NonModifiableData();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * get Root Certificate after reading public data from the smart card
   * @return Base 64 encoded root certificate data
   */
  public String GetEF_RootCertificate() 
  {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_RootCertificate();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }

  /**
   * get Address data field: Home address data after reading public data from the smart card
   * @return Base 64 encoded home address data
   */
  public String GetEF_HomeAddressData(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_HomeAddress();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * Get Address data field: Work Address data after reading public data from the smart card
   * @return Base 64 encoded work address data
   */
  public String GetEF_WorkAddressData(){
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      
      public String run() {
        byte[] data;
        if (reader==null){
          return ""+ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED;
        }
        try {
          data = reader.getPublicDataFacade().getEF_WorkAddress();
          if (data == null || data.length==0){
            return null;
          }
          return Utils.ByteArrayToBase64(data);
        } catch (MiddlewareException e) {
          return String.valueOf(e.getCode());    
        }
      }
    });
  }
  
  /**
   * <p>The main method</p>
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception 
  {
    String ret;
        
    ZFApplet applet = new ZFApplet();
    
    ret = applet.Initialize();
    System.out.println("Initialize result: " + ret);
    
    System.out.println("Card Version: " + applet.GetCardVersion());
    
    ret = applet.ReadPublicData(true, true, true, true, true, true);
    System.out.println("Read Public Data result: " + ret);
    
    System.out.println(applet.GetEF_WorkAddressData());
    
    
  }
  
}
