/*
 * Reads a GetSharedSecretResponse XML document with a kXML pull parser and keeps the secret fields
 * it finds for the getters. parse() clears earlier results and walks the document top-down through
 * one private method per element. It then requires the response RequestId to equal the one given
 * at construction. Each element method expects the parser on its start tag and leaves it on the
 * tag after its end tag, so the calls must run in document order. An unexpected element or value,
 * or a nonzero reason code, ends the parse with a VipException.
 */
package app.otp.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import app.credential2.VipException;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.kxml2.io.KXmlParser;

public class SecretResponseParser implements SharedSecretRecord {
	/**
	 * Passed as the namespace to every require() and attribute lookup; for require() a null
	 * namespace means the namespace is not checked.
	 */
	private String namespace = null;
	private String requestId;
	/**
	 * Reason code from the Status element, read as hexadecimal.
	 */
	private int resultCode;
	private String statusMessage;
	private byte[] salt;
	private int iterationCount;
	private int keyLength;
	private byte[] encryptedSecret;
	private String secretId;
	/**
	 * Set once by the constructor and kept across clear(); compared with requestId after each
	 * parse.
	 */
	private String expectedRequestId;
	/**
	 * Non-null only while parse() runs; each parse builds a new one and the finally block drops
	 * it.
	 */
	private XmlPullParser parser;
	private String keyId;
	private String challengeType;
	/**
	 * First digit of the third dash-separated piece of the CR type, returned by getDigits().
	 */
	private int challengeNumber;


	/**
	 * requestId is what parse() compares against the response's RequestId. keyId is returned
	 * unchanged by getKeyId().
	 */
	public SecretResponseParser(String requestId, String keyId)
	{
		super();
		expectedRequestId = requestId;
		this.keyId = keyId;
	}


	
	/**
	 * Expects ReasonCode as the first child of Status. The message and detail are read before the
	 * code is checked so that a nonzero code can carry the StatusMessage text into the
	 * VipException. For example, "0" parses to 0 and the parse goes on, while "1A" parses to 26
	 * and is thrown with that code.
	 */
	private void parseStatus() throws IOException, XmlPullParserException, VipException
	{

		parser.require(XmlPullParser.START_TAG, namespace,"ReasonCode");

		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		String resultCodeStr = parser.getText();
		try
		{
			// Radix 16: text that is empty or not hexadecimal becomes E_NET_XML_GENERAL.
			resultCode = Integer.parseInt(resultCodeStr,16);
		}
		catch(NumberFormatException e)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL,e);
		}

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null,"ReasonCode");

		parser.nextTag();
		parseStatusMessage();
		parseErrorDetail();
		if(resultCode!=0)
		  throw new VipException(resultCode,statusMessage);
		
	}
	
	
	/**
	 * Optional element: when the current event is not a UTCTimestamp start tag, the parser is left
	 * where it is.
	 */
	private void parseTimestamp() throws IOException, XmlPullParserException
	{
		if(parser.getEventType()!=XmlPullParser.START_TAG || !parser.getName().equals("UTCTimestamp"))
			return;
		parser.require(XmlPullParser.START_TAG, namespace,"UTCTimestamp");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		parser.getText();
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace,"UTCTimestamp");

		parser.nextTag();
	}

	/**
	 * Usage may hold nothing or a single CR element; any other child fails the end-tag check.
	 */
	private void parseUsage() throws IOException, XmlPullParserException, VipException
	{
		parser.require(XmlPullParser.START_TAG, null,"Usage");
		parser.getAttributeValue(namespace, "otp");
		parser.nextTag();
		parseChallenge();
		parser.require(XmlPullParser.END_TAG, null,"Usage");

		parser.nextTag();

	}

	/**
	 * Accepts exactly three characters: a digit 1 to 9, a dot, and a digit 0 to 9. "2.0" passes,
	 * "10.0" fails on length and "0.5" fails on the first digit; null also fails.
	 */
	private char[] parseVersion(String str) throws VipException
	{
		if(str==null)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		if(str.length()==3)
		{
			char[] version = str.toCharArray();
			if(version[0]>='1' && version[0]<='9'
					&& version[1]=='.'
					&& version[2]>='0' && version[2]<='9')
			{
				return version;
			}
		}
		throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
	}

	/**
	 * Decodes the whole string through the imported Base64 stream decoder and returns the
	 * collected bytes.
	 */
	private byte[] decodeBase64(String str) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Base64.decode(str, os);
		return os.toByteArray();
	}

	/**
	 * Data must hold Cipher, whose Base64 text becomes encryptedSecret, followed by a required
	 * Digest; no other child is accepted before the end tag.
	 */
	private void parseData() throws IOException, XmlPullParserException, VipException
	{
		parser.require(XmlPullParser.START_TAG, namespace,"Data");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, namespace,"Cipher");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		String encryptedSecretStr = parser.getText();
		encryptedSecret = decodeBase64(encryptedSecretStr);
			
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"Cipher");
		parser.nextTag();


		// parse Digest
		parseDigest();
		
		parser.require(XmlPullParser.END_TAG, namespace,"Data");

		parser.nextTag();
	}

    /**
     * Device must wrap exactly one Secret, and a second Device start tag right after it is
     * rejected.
     */
    private void parseDevice() throws IOException, XmlPullParserException, VipException
    {
        parser.require(XmlPullParser.START_TAG, namespace,"Device");
        parser.nextTag();
        parseSecret();
        parser.require(XmlPullParser.END_TAG, namespace,"Device");
        parser.nextTag();
        if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Device"))
        {        
        	throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
    }

	/**
	 * Walks the root in a fixed order: header and Status, an optional delivery method, a required
	 * SecretContainer, an optional timestamp, then the end of the document. Failing to read the
	 * document start maps to E_NET_RECEIVE_RESPONSE_ERROR, and a wrong root element maps to
	 * E_NET_CONNECT_FAILED, so these differ from malformed content.
	 */
	private void parseSharedSecretResponse() throws IOException,XmlPullParserException, VipException
	{

		// Start from top
		try
		{
			parser.require(XmlPullParser.START_DOCUMENT, namespace, null);
			parser.next();
		}
		catch(XmlPullParserException e)
		{
			throw new VipException(VipException.ErrorCode.E_NET_RECEIVE_RESPONSE_ERROR,e);
		}
		try
		{
			parser.require(XmlPullParser.START_TAG, namespace,"GetSharedSecretResponse");
		}
		catch (XmlPullParserException e)
		{
			throw new VipException(VipException.ErrorCode.E_NET_CONNECT_FAILED,e);
		}
		parseResponseStatus();
		parseDeliveryMethod();
		parseSecretContainer();
		parseTimestamp();
		parser.require(XmlPullParser.END_TAG, namespace,"GetSharedSecretResponse");

		parser.next();
		parser.require(XmlPullParser.END_DOCUMENT, namespace,null);		
	}
	
	
	/**
	 * Only PBE-AES128-CBC is accepted, and it sets keyLength to 128; the listed 3DES, NONE and RSA
	 * names and any other value all raise the same E_NET_XML_GENERAL.
	 */
	private void parseEncryptionAlgorithm() throws IOException,XmlPullParserException, VipException
	{
		parser.require(XmlPullParser.START_TAG, namespace,"EncryptionAlgorithm");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		String algorithm = parser.getText();

		if(algorithm.equals("PBE-AES128-CBC"))
		{
			keyLength = 128;
		}
		else if(algorithm.equals("PBE-3DES-128-CBC") || algorithm.equals("PBE-3DES-168-CBC") ||
				algorithm.equals("PBE-3DES-112-CBC") ||
				algorithm.equals("NONE") || algorithm.equals("RSA"))
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		else
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"EncryptionAlgorithm");
		parser.nextTag();
			
	}

	/**
	 * After the algorithm, the next child must be PBESalt; EncKeyLabel or any other tag fails. The
	 * salt may be followed by a PBEIterationCount, left at 0 when absent, and then an IV whose
	 * text is skipped. A count that is not a decimal integer throws NumberFormatException, which
	 * parse() turns into E_NET_XML_GENERAL.
	 */
	private void parseEncryptionMethod() throws IOException,XmlPullParserException, VipException
	{

		parser.require(XmlPullParser.START_TAG, namespace,"EncryptionMethod");

        // algorithm
		parser.nextTag();
		parseEncryptionAlgorithm();

		
		parser.require(XmlPullParser.START_TAG, namespace,null);
		String tag = parser.getName();
		if(tag==null)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		if(tag.equals("PBESalt"))
		{
			parser.next();
			parser.require(XmlPullParser.TEXT, namespace, null);
			String saltStr = parser.getText();
			
			salt = decodeBase64(saltStr);

			parser.nextTag();
            parser.require(XmlPullParser.END_TAG, namespace,"PBESalt"); 
			parser.nextTag();
			if(parser.getEventType()== XmlPullParser.START_TAG)
			{
				if(parser.getName().equals("PBEIterationCount"))
				{
					parser.next();
					parser.require(XmlPullParser.TEXT, namespace, null);
					String iterCountStr = parser.getText();
					iterationCount = Integer.parseInt(iterCountStr);
					parser.nextTag();
			        parser.require(XmlPullParser.END_TAG, namespace,"PBEIterationCount"); 
					parser.nextTag();
				}
				else
				{
					iterationCount = 0;
				}
				if(parser.getName().equals("IV"))
				{
					parser.next();
					parser.require(XmlPullParser.TEXT, namespace, null);

					parser.nextTag();
			        parser.require(XmlPullParser.END_TAG, namespace,"IV"); 
					parser.nextTag();
				}
			}
		}
		else if(parser.getName().equals("EncKeyLabel"))
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		else
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		parser.require(XmlPullParser.END_TAG, namespace,"EncryptionMethod");

		parser.nextTag();
		
	}

	/**
	 * The Version attribute of the current start tag must be exactly "2.0"; parseVersion() first
	 * rejects anything not shaped as digit, dot, digit.
	 */
	private void checkVersion() throws VipException
	{
		String versionStr = parser.getAttributeValue(namespace, "Version");
		char[] version = parseVersion(versionStr);
		if(version[0]!='2'
		|| version[1]!='.'
		|| version[2]!='0')
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
	}

	/**
	 * Digest is required and must carry an algorithm attribute naming HMAC-SHA1, HMAC-SHA256 or
	 * HMAC-SHA512 before its text is Base64-decoded.
	 */
	private void parseDigest() throws IOException, XmlPullParserException,VipException
	{
		if(parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("Digest"))
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		String algorithm = parser.getAttributeValue(namespace, "algorithm");
		if(algorithm == null)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		if(algorithm.equals("HMAC-SHA1") || algorithm.equals("HMAC-SHA256") || algorithm.equals("HMAC-SHA512"))
		{
			parser.next();
			parser.require(XmlPullParser.TEXT, namespace, null);
			String digestStr = parser.getText();

			decodeBase64(digestStr);
		}
		else
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}

			
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"Digest"); 
		parser.nextTag();
	}
	
	/**
	 * Optional; consumes an ErrorDetail element when it is the current start tag, without keeping
	 * its text.
	 */
	private void parseErrorDetail() throws IOException, XmlPullParserException
	{
		if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("ErrorDetail"))
		{
			parser.next();
			parser.require(XmlPullParser.TEXT, null, null);
			parser.getText();
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "ErrorDetail");
			parser.nextTag();
		}
	}

	/**
	 * Optional CR element. Its type attribute is kept whole in challengeType and is also split:
	 * the piece after the first colon is split on dashes, and the first character of the third
	 * part is read as a digit. For type "A:B-C-8X" this gives "B-C-8X", then "8X", then 8. A type
	 * with too few pieces throws an index exception, which parse() reports as E_NET_XML_GENERAL.
	 */
	private void parseChallenge() throws IOException, XmlPullParserException, VipException
	{
		if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("CR"))
		{
			String typeStr = parser.getAttributeValue(namespace, "type");
			if(typeStr == null)
			{
				throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
			}			
			challengeType = typeStr;
			String[] pair = typeStr.split(":");
			String[] challenge = pair[1].split("-");
			challengeNumber = Integer.parseInt(challenge[2].substring(0,1));
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "CR");
			parser.nextTag();
		}

	}

	
	/**
	 * SecretContainer is required and must hold EncryptionMethod followed by Device.
	 */
	private void parseSecretContainer() throws IOException,XmlPullParserException, VipException
	{
		if(parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("SecretContainer") )
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}

		String versionStr = parser.getAttributeValue(namespace, "Version");
		versionStr.toCharArray();

		parser.nextTag();

		parseEncryptionMethod();
		parseDevice();
		parser.require(XmlPullParser.END_TAG, namespace, "SecretContainer");

		parser.nextTag();
	
	}


	/**
	 * Optional; when present, its text must be exactly HTTPS.
	 */
	private void parseDeliveryMethod() throws IOException,XmlPullParserException, VipException
	{
		if(parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("SharedSecretDeliveryMethod") )
		{
			return; // optional
		}
		parser.require(XmlPullParser.START_TAG, namespace,"SharedSecretDeliveryMethod");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		String method = parser.getText();
		if(!method.equals("HTTPS"))
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"SharedSecretDeliveryMethod");
		parser.nextTag();

	}

	/**
	 * Optional; stores the StatusMessage text so parseStatus() can attach it to a nonzero reason
	 * code.
	 */
	private void parseStatusMessage() throws IOException, XmlPullParserException
	{
		if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("StatusMessage"))
		{
			parser.next();
			parser.require(XmlPullParser.TEXT, null, null);
			statusMessage = parser.getText();
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "StatusMessage");
			parser.nextTag();
		}
	}

	
	/**
	 * Runs on the root start tag, reading its Version and RequestId attributes before moving to
	 * the first child. The RequestId must be 1 to 40 characters long; a 41-character value fails.
	 */
	private void parseHeader() throws IOException,XmlPullParserException, VipException
	{
		checkVersion();
		

		String requestIdStr = parser.getAttributeValue(namespace, "RequestId");
		int length = requestIdStr.length();
		if(length == 0 || length > 40)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		requestId = requestIdStr;
		parser.nextTag();
	}

	/**
	 * Header checks run on the root, then Status wraps the reason code and the optional message
	 * and detail.
	 */
	private void parseResponseStatus() throws IOException, XmlPullParserException, VipException
	{
		parseHeader();
		parser.require(XmlPullParser.START_TAG, namespace,"Status");
		parser.nextTag();
		parseStatus();
        parser.require(XmlPullParser.END_TAG, namespace,"Status");
		parser.nextTag();		
	}

	/**
	 * Secret must have type HOTP; its Id may be absent, in which case getSecretId() returns an
	 * empty string. The children are required in this order: Issuer, Usage, FriendlyName, Data,
	 * Expiry. Only one Secret may appear.
	 */
	private void parseSecret() throws IOException,XmlPullParserException, VipException
	{
		parser.require(XmlPullParser.START_TAG, namespace,"Secret");
		String idStr = parser.getAttributeValue(namespace, "Id");
		secretId = idStr;
		String typeStr = parser.getAttributeValue(namespace, "type");
		if(typeStr==null)
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		if(!typeStr.equals("HOTP"))
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, namespace,"Issuer");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		parser.getText();
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"Issuer"); 
		parser.nextTag();
		parseUsage();

		parser.require(XmlPullParser.START_TAG, namespace,"FriendlyName"); 
		parser.next();
		parser.getText();
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"FriendlyName"); 
		parser.nextTag();

		parseData();

		parser.require(XmlPullParser.START_TAG, namespace,"Expiry"); 
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		parser.getText();
		parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace,"Expiry");
		parser.nextTag();
		
		parser.require(XmlPullParser.END_TAG, namespace,"Secret");
		parser.nextTag();
		if(parser.getEventType()== XmlPullParser.START_TAG && parser.getName().equals("Secret"))
		{

			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
	}

	/**
	 * Returns the full CR type attribute, or an empty string when no CR was present.
	 */
	@Override
	public String getAuthInfo()
	{
		return challengeType == null ? new String() : challengeType;
	}

	@Override
	public void setTime(long time)
	{

	}

	@Override
	public void setCipher(byte[] cipher)
	{
		encryptedSecret = cipher;
	}

	/**
	 * Result fields are valid only after this returns normally; a RequestId that parsed but
	 * differs from the constructor's value still fails the whole parse.
	 */
	@Override
	public void parse(Reader reader,String authInfo) throws IOException, VipException
	{

		try
		{
			try
			{
				// Clearing first stops values from an earlier response from surviving alongside a
				// partly parsed new one.
				clear();
				parser = new KXmlParser();
				parser.setInput(reader);
				parseSharedSecretResponse();
				if(!expectedRequestId.equals(requestId))
				{
					throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
				}
			}
			catch(VipException e)
			{
				throw e;
			}
			catch (XmlPullParserException e)
			{
				throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL,e);
			}
			catch (IOException e)
			{
	            throw e;
			}
			catch (Exception e){
				// Runtime failures, such as NumberFormatException or an index error from a
				// malformed attribute, are reported as malformed XML.
				throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL,e);
			}
			finally
			{
				// Runs on success and failure alike, so the parser never outlives one call.
				parser = null;
			}
		}
		catch (Throwable t)
		{
			// Whatever escapes the inner block (a VipException, an IOException or an Error) is
			// rethrown unchanged.
			throw sneakyThrow(t);
		}
	
	}


	/**
	 * keyId and expectedRequestId are kept because they belong to the instance, not to a
	 * parse.
	 */
	@Override
	public void clear()
	{
		requestId = null;
		resultCode = 0;
		statusMessage = null;
		salt = null;
		iterationCount = 0;
		challengeNumber = 0;
		challengeType = null;
		keyLength = 0;
		encryptedSecret = null;
		secretId = null;
	}

	@Override
	public String getKeyId()
	{
		return keyId;
	}


	/**
	 * Returns the stored array itself, not a copy, or a new empty array when nothing was parsed.
	 */
	@Override
	public byte[] getCipher()
	{
		return encryptedSecret == null ? new byte[0] : encryptedSecret;
	}


	@Override
	public String getSecretId()
	{
		return secretId == null ? new String() : secretId;
	}


	@Override
	public long getTime()
	{
		return 0;
	}


	@Override
	public int getTimeStep()
	{

		return 0;
	}


	@Override
	public int getIterationCount()
	{
		return iterationCount;
	}


	@Override
	public int getKeyLength()
	{
		return keyLength;
	}


	@Override
	public long getCounter()
	{
		return 0;
	}


	/**
	 * Returns the digit taken from the CR type, or 0 when the response had no CR.
	 */
	@Override
	public int getDigits()
	{
		return challengeNumber;
	}


	@Override
	public String getUtcTimestamp()
	{
		return null;
	}


	@Override
	public byte[] getSalt()
	{
		return salt == null ? new byte[0] : salt;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast unchecked, so the original throwable is thrown as is; the method
		// never returns, and its RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
