/*
 * Reads the reply to a token-attributes request, accepting either a SetTokenAttributesResponse or
 * an ErrorResponse root. It succeeds only when the reason code is zero and the RequestId matches
 * the constructor's value. parse() resets the fields, creates a fresh kXML parser, walks the root
 * through the private methods in document order and drops the parser afterwards. Failures surface
 * as VipException, except I/O errors, which pass through unchanged.
 */
package app.otp.xml;

import java.io.IOException;
import java.io.Reader;

import app.credential2.VipException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.kxml2.io.KXmlParser;

public class SetTokenAttributesResponseParser 
{
	private String namespace = null;
	private XmlPullParser parser;
	/**
	 * Filled only from a SetTokenAttributesResponse header; it stays null for an ErrorResponse.
	 */
	private String requestId;
	private String statusMessage;
	private int resultCode;
	private String expectedRequestId;


	public SetTokenAttributesResponseParser(String requestId)
	{
		super();
		expectedRequestId = requestId;
	}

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
	 * Picks the branch by the first element's name. An ErrorResponse has no header, so requestId
	 * stays null. A nonzero reason code throws with that code, and a zero code still fails later
	 * in parse() because the null RequestId never equals the expected one. Any other root fails
	 * the ErrorResponse require(), and a first event that is not a tag has no name and fails at
	 * once.
	 */
	private void parseResponse() throws IOException, XmlPullParserException, VipException
	{
		try
		{
			parser.require(XmlPullParser.START_DOCUMENT, namespace, null);
			parser.next();
			String name = parser.getName();
			if(name == null)
			{
				throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
			}
			else if(name.equals("SetTokenAttributesResponse"))
			{
				parser.require(XmlPullParser.START_TAG, namespace,"SetTokenAttributesResponse");
				parseStatus();
			}
			else
			{
				parser.require(XmlPullParser.START_TAG, namespace,"ErrorResponse");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, namespace,"Status");
				parser.nextTag();
				parseReasonCode();
				parser.require(XmlPullParser.END_TAG, namespace,"Status");				
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, namespace,"ErrorResponse");	
			}
		}
		catch (Throwable t)
		{
			// Passes every throwable up unchanged; parse() sorts them into VipException or
			// IOException.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Same digit-dot-digit check as the secret parser, but this response must declare Version
	 * "3.0".
	 */
	private void checkVersion() throws VipException
	{
		String versionStr = parser.getAttributeValue(namespace, "Version");
		char[] version = parseVersion(versionStr);
		if(version[0]!='3'
		|| version[1]!='.'
		|| version[2]!='0')
		{
			throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
		}
	}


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
	 * Runs on the root start tag: checks Version, takes a RequestId of 1 to 40 characters, then
	 * moves to the first child.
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

	private void parseStatus() throws IOException, XmlPullParserException,VipException
	{
		parseHeader();
		parser.require(XmlPullParser.START_TAG, namespace,"Status");
		parser.nextTag();
		parseReasonCode();
		parser.require(XmlPullParser.END_TAG, namespace,"Status");
		parser.nextTag();		
	}


	/**
	 * ReasonCode is hexadecimal, so "0" means success and "10" is 16. The message and detail are
	 * read first so that a nonzero code is thrown with the StatusMessage text.
	 */
	private void parseReasonCode() throws IOException, XmlPullParserException,VipException
	{
		
		parser.require(XmlPullParser.START_TAG, namespace, "ReasonCode");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		String resultCodeStr = parser.getText();
		try
		{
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
	 * Clears the results of a previous parse; expectedRequestId and the parser are left untouched.
	 */
	public void reset()
	{
		requestId = null;
		resultCode = 0;
		statusMessage = null;
	}
	
    public void parse(Reader reader) throws IOException, VipException
    {
		
		try
		{
			try
			{
				reset();
	    		parser = new KXmlParser();
				parser.setInput(reader);
				parseResponse();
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
			catch(Exception e)
			{
				// any other failure is reported as a malformed response
				throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL,e);
			}
			finally
			{
				// Runs whether parsing succeeded or not, so no parser outlives the call.
				parser = null;
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
    }

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}
