package jalderio.ae.sm.client;

import jalderio.ae.biometrics.FTP_Image;
import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.sm.transactions.SecureMessagingInterface;
import jalderio.ae.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class SecureMessagingClient
 * 
 * <p>jalderio.ae.sm.client.SecureMessagingClient</p>
 *
 */
public class SecureMessagingClient implements SecureMessagingInterface
{
	/** SessionId value */
	protected String sessionID=null;
	
	/** HttpCookies for validating session */
	protected HashMap<String,String> cookies=null;
	
	/** Server address */
	protected String serverAddress="";
	
	/**
	 * Create the object with one string parameter (server address).
	 * @param address Server address.
	 */
	public SecureMessagingClient(String address)
	{
		serverAddress=address;
		// The cookie map lives as long as this client, so a session cookie set by one reply is
		// sent with every later request to the same server.
		cookies=new HashMap<String,String>();
	}


	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#completeAuthentication(byte[], byte[])
	 */
	@Override
	public String completeAuthentication(byte[] signature, byte[] certificate) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("Signature",Utils.ByteArrayToBase64(signature));
		params.put("Certificate",Utils.ByteArrayToBase64(certificate));
		
		//send to server
		String response= sendRequest("CompleteAuthentication",params);
		
		//check response
		checkErrors(response);
		return getRawResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#checkCardStatus(char[], char[])
	 */
	@Override
	public String checkCardStatus(char[] CSN, char[] CardCryptogram) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CSN",Utils.CharArrayToBase64(CSN));
		// The cryptogram is sent under the name Crycks here, unlike CardCryptogram in
		// generateCipheredPIN.
		params.put("Crycks",Utils.CharArrayToBase64(CardCryptogram));
		
		//send to server
		String response= sendRequest("CheckCardStatus",params);
	
		//check response
		checkErrors(response);
		return getRawResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#closeSMContexts()
	 */
	@Override
	public long closeSMContexts() throws MiddlewareException
	{
		//send to server
		String response= sendRequest("CloseSMContexts",null);
		//check response
		checkErrors(response);
		//return the result
		if(response == null || "".equals(response))
			return -1;
		// Error replies have already thrown in checkErrors, so any non-empty reply counts as
		// success and an empty one returned -1 above.
		return 0;
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#generateChallenge()
	 */
	@Override
	public char[] generateChallenge() throws MiddlewareException
	{
		//send to server
		String response= sendRequest("GenerateChallenge",null);
		//check response
		checkErrors(response);
		//return the result 
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#generateCipheredPIN(char[], char[])
	 */
	@Override
	public char[] generateCipheredPIN(char[] CSN, char[] CardCryptogram)
			throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CSN",Utils.CharArrayToBase64(CSN));
		params.put("CardCryptogram",Utils.CharArrayToBase64(CardCryptogram));
		
		//send to server
		String response= sendRequest("GenerateCipheredPIN",params);
		
		//check response
		checkErrors(response);
		//return the result
		return getResult(response);
	}

	/**
	 * The request has the same CSN and CardCryptogram parameters as generateCipheredPIN; only the
	 * action name differs.
	 */
	@Override
	public char[] generateFamilyBookCipheredPIN(char[] CSN, char[] CardCryptogram) throws MiddlewareException {
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CSN",Utils.CharArrayToBase64(CSN));
		params.put("CardCryptogram",Utils.CharArrayToBase64(CardCryptogram));
		
		//send to server
		String response= sendRequest("GenerateFamilyBookCipheredPIN",params);
		
		//check response
		checkErrors(response);
		//return the result
		return getResult(response);
	}
	
	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#matchOnServer(char[], jalderio.ae.biometrics.FTP_Image)
	 */
	@Override
	public String matchOnServer(char[] fingerprintsBinaryData,
			FTP_Image capturedImage) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("FingerprintsBinaryData",Utils.CharArrayToBase64(fingerprintsBinaryData));
		// capturedImage must not be null. Finger index, width and height go as decimal strings,
		// e.g. a width of 256 is sent as "256".
		params.put("FingerIndex",capturedImage.getFingerIndex()+"");
		params.put("Image",Utils.CharArrayToBase64(capturedImage.getPixels()));
		params.put("Width",capturedImage.getWidth()+"");
		params.put("Height",capturedImage.getHeight()+"");
		
		//send to server
		String response= sendRequest("MatchOnServer",params);
		
		//check response
		checkErrors(response);
		//return the result
		return getRawResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#mocBuildSMCommand(char[], char[], int)
	 */
	@Override
	public char[] mocBuildSMCommand(char[] APDU_Command, char[] APDU_Data,
			int SM_Command_Case) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("APDU_Command",Utils.CharArrayToBase64(APDU_Command));
		params.put("APDU_Data",Utils.CharArrayToBase64(APDU_Data));
		// The command case is sent as a decimal string, e.g. 3 becomes "3".
		params.put("SM_Command_Case",""+SM_Command_Case);
		
		//send to server
		String response= sendRequest("MocBuildSMCommand",params);
		
		//check response
		checkErrors(response);
	
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#mocGenerateSessionKeys(char[])
	 */
	@Override
	public char[] mocGenerateSessionKeys(char[] CardCryptogram)
			throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CardCryptogram",Utils.CharArrayToBase64(CardCryptogram));
		
		//send to server
		String response= sendRequest("MocGenerateSessionKeys",params);
		
		//check response
		checkErrors(response);
	
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#mocMutualAuthentication(char[], char[], char[])
	 */
	@Override
	public char[] mocMutualAuthentication(char[] CSN, char[] RNDICC, char[] SNICC) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CSN",Utils.CharArrayToBase64(CSN));
		params.put("RNDICC",Utils.CharArrayToBase64(RNDICC));
		params.put("SNICC",Utils.CharArrayToBase64(SNICC));
		
		//send to server
		String response= sendRequest("MocMutualAuthentication",params);
		
		//check response
		checkErrors(response);
	
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#pkiBuildSMCommand(char[])
	 */
	@Override
	public char[] pkiBuildSMCommand(char[] APDU_Command)
			throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("APDU_Command",Utils.CharArrayToBase64(APDU_Command));
		
		//send to server
		String response= sendRequest("PkiBuildSMCommand",params);
		
		//check response
		checkErrors(response);
	
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#pkiBuildSMResetCommand(char[], char[])
	 */
	@Override
	public char[] pkiBuildSMResetCommand(char[] APDU_Command, char[] NewPIN)
			throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("APDU_Command",Utils.CharArrayToBase64(APDU_Command));
		params.put("NewPIN",Utils.CharArrayToBase64(NewPIN));
		
		//send to server
		String response= sendRequest("PkiBuildSMResetCommand",params);
		
		//check response
		checkErrors(response);
	
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#pkiGenerateSessionKeys(char[])
	 */
	@Override
	public char[] pkiGenerateSessionKeys(char[] CardCryptogram)
			throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		// Unlike the other char[] methods, the result returned here is the reply text itself as
		// chars, not hex-decoded.
		params.put("CardCryptogram",Utils.CharArrayToBase64(CardCryptogram));
		
		//send to server
		String response= sendRequest("PkiGenerateSessionKeys",params);
		
		//check response
		checkErrors(response);
	
		//return the result; an empty reply gives null
		String result = getRawResult(response);
		return result == null ? null : result.toCharArray();
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#pkiMutualAuthentication(char[], char[], char[])
	 */
	@Override
	public char[] pkiMutualAuthentication(char[] CSN, char[] RNDICC,
			char[] SNICC) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CSN",Utils.CharArrayToBase64(CSN));
		params.put("RNDICC",Utils.CharArrayToBase64(RNDICC));
		params.put("SNICC",Utils.CharArrayToBase64(SNICC));
		
		//send to server
		String response= sendRequest("PkiMutualAuthentication",params);
		
		//check response
		checkErrors(response);
		
		//return the result
		return getResult(response);
	}

	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#verifyMac(char[])
	 */
	@Override
	public char[] verifyMac(char[] CardResponse) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("CardResponse",Utils.CharArrayToBase64(CardResponse));
				
		//send to server
		String response= sendRequest("VerifyMac",params);
				
		//check response
		checkErrors(response);
		
		//return the result
		return getResult(response);
	}


	/* (non-Javadoc)
	 * @see jalderio.ae.sm.transactions.SecureMessagingInterface#completeAuthenticationWithSPChallenge(byte[], byte[], byte[])
	 */
	@Override
	public String completeAuthenticationWithSPChallenge(byte[] signature,
			byte[] certificate, byte[] spChallenge) throws MiddlewareException
	{
		//create parameter map
		HashMap<String, String> params= new HashMap<String, String>();
		params.put("Signature",Utils.ByteArrayToBase64(signature));
		params.put("Certificate",Utils.ByteArrayToBase64(certificate));
		// This uses the same action name as completeAuthentication; the only difference in the
		// request is the extra SPChallenge parameter.
		params.put("SPChallenge",Utils.ByteArrayToBase64(spChallenge));
				
		
		//send to server
		String response= sendRequest("CompleteAuthentication",params);
		
		//check response
		checkErrors(response);
		return getRawResult(response);
	}


	
	
	
	/**
	 * Send request to server
	 * @param action Request action string
	 * @param parameters Parameters Map
	 * @return Response
	 * @throws MiddlewareException 
	 */
	protected String sendRequest(String action,Map<String, String> parameters) throws MiddlewareException
	{
		try
		{
			//create URL connection; https connections use the default certificate and host name checks
			URL urlRequest = new URL(serverAddress);
			URLConnection conn = urlRequest.openConnection();
			conn.setDoOutput(true);
			conn.setAllowUserInteraction(true);
			// A timeout of 0 means the connect waits with no limit.
			conn.setConnectTimeout(0);
			conn.setUseCaches(false);

				
			//set connection cookies
			if(cookies!=null && cookies.size()>0)
			{
				// Each stored cookie is added as its own Cookie header. A cookie with a null or
				// empty value is sent as its bare name.
				Iterator<String> it=cookies.keySet().iterator();
				while(it.hasNext())
				{
					String key=it.next();
					String value=cookies.get(key);
					if(value!=null && !"".equals(value))
						conn.addRequestProperty("Cookie",key+"="+value);
					else
						conn.addRequestProperty("Cookie",key);
				}
			}
	
			//send data
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			// Writing to the output stream turns the request into a POST whose body is the
			// form-style string from createMessage.
			writer.write(createMessage(action,parameters));
			writer.flush();
	
			//read server response
			StringBuffer answer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			// readLine drops line breaks, so a reply of "AB" and "CD" on two lines is returned as
			// "ABCD". Hex and numeric replies then parse as one token.
			while ( (line = reader.readLine()) != null )
				answer.append(line);
			// Cookies are read only after the whole body has been taken in. Cookies from this
			// reply therefore apply to the next request, not this one.
			writer.close();
			reader.close();
			
			//parse HttpCookies
			parseCookie(conn);
			
			//return server answer
			return answer.toString();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			// Malformed address, I/O and any other failure all reach the caller as the same
			// E_SERVER_ERROR code; the cause is only printed.
			throw new MiddlewareException(ErrorCodes.E_SERVER_ERROR);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new MiddlewareException(ErrorCodes.E_SERVER_ERROR);
		}
		 catch (Exception ex) {
			ex.printStackTrace();
			throw new MiddlewareException(ErrorCodes.E_SERVER_ERROR);
		}
	}

	/**
	 * Prepare request message string
	 * @param action Request action string
	 * @param parameters Parameters Map
	 * @return Request string
	 */
	protected String createMessage(String action,Map<String, String> parameters)
	{
		// The result has the form "Action=<action>&key=value&...", each value URL-encoded. For
		// example, VerifyMac with CardResponse "Af+Afw==" gives
		// "Action=VerifyMac&CardResponse=Af%2BAfw%3D%3D". Null parameters give just
		// "Action=GenerateChallenge".
		StringBuffer message = new StringBuffer();
		message.append("Action");
		message.append("=");
		message.append(action);
		
		if(parameters!=null)
		{
			// HashMap iteration order is unspecified, so parameter order in the body can vary
			// between calls.
			Iterator<String> it=parameters.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				message.append("&");
				message.append(key);
				message.append("=");
				message.append(URLEncoder.encode(parameters.get(key), StandardCharsets.UTF_8));
			}
		}
		
		return message.toString();
	}
	
	/**
	 * Parse http cookies
	 * @param conn URLConnection
	 */
	protected void parseCookie(URLConnection conn)
	{
		// Only the value returned for a single Set-Cookie header is parsed. With no such header
		// the stored cookies stay as they are.
		String cookie=conn.getHeaderField("Set-Cookie");
		List<String> ignoreCookies= new ArrayList<String>();
		ignoreCookies.add("path");
		ignoreCookies.add("httponly");
		ignoreCookies.add("expires");
		ignoreCookies.add("max-age");
		ignoreCookies.add("domain");
		ignoreCookies.add("secure");
		ignoreCookies.add("samesite");
		
		if(cookie==null)
		{
			return;
		}
		
		// Splitting on ";" turns cookie attributes into pairs of their own. For example,
		// "JSESSIONID=abc; Path=/; HttpOnly" yields JSESSIONID=abc, Path=/ and HttpOnly.
		String[] cookieStrings=cookie.split(";");
		for(int i=0;i<cookieStrings.length;i++)
		{
			if(cookieStrings[i]==null || "".equals(cookieStrings[i].trim()))
				continue;
			String[] oneCookie=cookieStrings[i].split("=",2);
			String cookieName=oneCookie==null || oneCookie.length==0?"":oneCookie[0].trim();
			// A part without "=" gets an empty value, and sendRequest later sends it as the bare
			// name.
			String cookieValue=oneCookie==null || oneCookie.length<2?"":oneCookie[1].trim();
			// The cookie attributes (Path, HttpOnly, Expires, Max-Age, Domain, Secure, SameSite) are
			// dropped in any letter case. Other pairs are stored, and a name seen before is
			// overwritten with its new value.
			if(!ignoreCookies.contains(cookieName.toLowerCase()))
				cookies.put(cookieName, cookieValue);
		}
	}
	
	/**
	 * MAIN method.
	 * @param args
	 */
	public static void main(String[] args)
	{
		System.out.println("main .......");
	}
	
	
	/**
	 * Check server error codes
	 * @param response Server response
	 * @throws MiddlewareException 
	 */
	protected void checkErrors(String response) throws MiddlewareException
	{
		// A reply beginning with a minus sign is an error code. For example, "-5" throws
		// MiddlewareException(-5). Non-negative replies pass through unchanged.
		if(response!=null && response.startsWith("-"))
		{
			throw new MiddlewareException(Integer.parseInt(response));
		}
	}

	/**
	 * Decodes the hex server response into a char array.
	 * @param response Server response
	 * @return Decoded result
	 */
	protected char[] getResult(String response)
	{
		// A null or empty reply gives null instead of an empty array.
		if(response!=null && !"".equals(response))
			return Utils.HexToCharArray(response);
		return null;
	}
	
	/**
	 * Extracts from server response the result string.
	 * @param response Server response
	 * @return Result string
	 */
	protected String getRawResult(String response)
	{
		// An empty reply is turned into null, so callers see null rather than "".
		if(response!=null && !"".equals(response))
			return response;
		return null;
	}


}
