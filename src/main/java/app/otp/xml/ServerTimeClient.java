/*
 * Builds a server-time request with a fresh random Id and then parses the server's XML reply from
 * a Reader with a kXML pull parser. buildRequestXml must run before readServerTime, because the
 * reply's RequestId is checked against the id it stored. Parsing walks the reply in fixed order:
 * root GetServerTimeResponse with Version 2.0 and a RequestId, then Status with a hex ReasonCode
 * and optional StatusMessage and ErrorDetail, then optional Timestamp and UTCTimestamp. A nonzero
 * ReasonCode is thrown as a VipException; getServerTimeMillis later turns the UTCTimestamp text
 * into milliseconds.
 */
package app.otp.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.credential2.VipException;
import org.kxml2.io.KXmlParser;

public class ServerTimeClient
{
	/**
	 * Set by each buildRequestXml call; reset keeps it, so a reply must answer the most recently
	 * built request.
	 */
	private String sentRequestId;
	private String receivedRequestId;
	private int statusCode;
	private String statusMessage;
	private String serverTimestamp = null;
	/**
	 * Null means require does not check the namespace of the element.
	 */
	private String namespace = null;
	/**
	 * Cached result of getServerTimeMillis; 0 means not yet computed.
	 */
	private long serverTimeMillis = 0;
	private XmlPullParser parser;
	
	/**
	 * Accepts exactly three characters, a digit 1-9, a dot and a digit: "2.0" passes, "10.0" fails
	 * on length and "0.9" on the first digit; null also throws.
	 */
	private char[] parseVersion( String version ) throws VipException
	{
		int len;
		
		if( version == null )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		len = version.length();
		if( len != 3 )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		final char[] buff = version.toCharArray();
		
		// 1.0 - 9.9
		if( (buff[0] < '1') || (buff[0] > '9') )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		if( buff[1] != '.' )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		// 0.0 - 9.9
		if( (buff[2] < '0') || (buff[2] > '9') )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
		
		return buff;
	}

	/**
	 * The random long is made non-negative before printing, e.g. -42 becomes "42", so the id has
	 * at most 19 digits, within the 40-character limit parseHeader applies to replies.
	 */
	private String generateRequestId()
	{
		String requestId = null;
		final Random random = new Random();
		
		long value = random.nextLong();
		if (value < 0)
		{
			value *= -1;
		}
		requestId = new String(Long.toString(value));
		this.sentRequestId = requestId;
		return requestId;
	}

	/**
	 * Errors before the root tag become E_NET_RECEIVE_RESPONSE_ERROR and a wrong root tag
	 * E_NET_CONNECT_FAILED; later parser errors reach readServerTime, which wraps them as
	 * E_NET_XML_GENERAL.
	 */
	private void parseResponse() throws IOException, XmlPullParserException, VipException 
	{
		try
		{
			this.parser.require(XmlPullParser.START_DOCUMENT, this.namespace, null);
			this.parser.next();
		}
		catch (final XmlPullParserException xmlpe)
		{
			throw new VipException( VipException.ErrorCode.E_NET_RECEIVE_RESPONSE_ERROR, xmlpe);
		}

		try 
		{
			this.parser.require(XmlPullParser.START_TAG, this.namespace, "GetServerTimeResponse");
		}
		catch( final XmlPullParserException xmlpe ) 
		{
			throw new VipException( VipException.ErrorCode.E_NET_CONNECT_FAILED, xmlpe);
		}
		
		// Each helper leaves the parser on the next tag, so after the optional timestamps it must
		// sit on the closing root tag.
		this.parseStatus();
		this.parseTimestamps();
		parser.require(XmlPullParser.END_TAG, namespace,  "GetServerTimeResponse");
		
		this.parser.next();
		this.parser.require(XmlPullParser.END_DOCUMENT, this.namespace, null);
	}
	
	/**
	 * Only Version "2.0" is accepted; parseVersion rejects a missing or malformed attribute first.
	 */
	private void checkProtocolVersion() throws VipException 
	{
		final String version = this.parser.getAttributeValue( this.namespace, "Version");
		final char[] versionNumber = this.parseVersion( version );
		
		if( (versionNumber[0] != '2') || (versionNumber[1] != '.') || (versionNumber[2] != '0') )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}
	}
	
	/**
	 * ErrorDetail is optional and its text is read but not kept; when the current tag is something
	 * else the parser does not move.
	 */
	private void parseErrorDetail() throws IOException, XmlPullParserException
	{
		String nodeName = null;
		int eventType = this.parser.getEventType();
		String text = null;
		
		if (eventType == XmlPullParser.START_TAG) 
		{
			// The ErrorDetail node (optional)
			nodeName = this.parser.getName();
			if (nodeName.equals("ErrorDetail")) 
			{
				// next rather than nextTag, because the text event is needed; an empty element
				// fails the TEXT check.
				this.parser.next(); 
				this.parser.require(XmlPullParser.TEXT, null, null);
				text = this.parser.getText();
				this.parser.nextTag();
				this.parser.require(XmlPullParser.END_TAG, null, "ErrorDetail");
				this.parser.nextTag();
			}
		}
	}
	
	private void parseStatusMessage() throws IOException, XmlPullParserException 
	{
		String nodeName = null;
		String statusMessage = null;
		int eventType = this.parser.getEventType();
		
		if (eventType == XmlPullParser.START_TAG) 
		{
			// The StatusMessage node is optional
			nodeName = this.parser.getName();
			if (nodeName.equals("StatusMessage")) 
			{
				this.parser.next(); 
				this.parser.require(XmlPullParser.TEXT, null, null);
				statusMessage = this.parser.getText();
				this.statusMessage = statusMessage;
				this.parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, "StatusMessage");
				this.parser.nextTag();
			}
		}
	}
	
	/**
	 * Runs while the parser sits on the root start tag, since both attributes are read from it;
	 * nextTag then moves to Status.
	 */
	private void parseHeader() throws IOException, XmlPullParserException, VipException 
	{
		checkProtocolVersion();
		
		final String requestId = this.parser.getAttributeValue(this.namespace, "RequestId");
		final int len = requestId.length();
		if (len == 0 || len > 40) 
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
		}

		this.receivedRequestId = requestId; 
		this.parser.nextTag();
	}

	private void parseStatus() throws IOException, XmlPullParserException, VipException 
	{
		this.parseHeader();
		this.parser.require(XmlPullParser.START_TAG, this.namespace, "Status");
		this.parser.nextTag();
		this.parseReasonCode();
		this.parser.require(XmlPullParser.END_TAG, this.namespace, "Status");
		this.parser.nextTag();
	}

	/**
	 * The code is parsed as hexadecimal: "0" means success, while "1A" gives 26, which is thrown
	 * together with the status message.
	 */
	private void parseReasonCode() throws IOException, XmlPullParserException, VipException 
	{
		parser.require(XmlPullParser.START_TAG, namespace, "ReasonCode");
		parser.next();
		parser.require(XmlPullParser.TEXT, namespace, null);
		final String text = parser.getText();
		try
		{
			this.statusCode = Integer.parseInt(text, 16);
		}
		catch( final NumberFormatException nfe )
		{
			throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL, nfe);
		}
		
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "ReasonCode");
		parser.nextTag();
		// The optional message and detail are consumed before the status check so the thrown
		// exception can carry statusMessage.
		parseStatusMessage();
		parseErrorDetail();
		if (statusCode != 0) 
		{
			throw new VipException(this.statusCode, this.statusMessage);
		}
	}

	/**
	 * Both timestamps are optional but must appear in this order; only the UTCTimestamp text is
	 * kept.
	 */
	private void parseTimestamps() throws IOException, XmlPullParserException 
	{
		String text;
		if (this.parser.getEventType() == XmlPullParser.START_TAG && this.parser.getName().equals("Timestamp"))
		{
			this.parser.require(XmlPullParser.START_TAG, this.namespace, "Timestamp");
			this.parser.next();
			this.parser.require(XmlPullParser.TEXT, this.namespace, null);
			this.parser.getText();
			this.parser.nextTag();
			this.parser.require(XmlPullParser.END_TAG, this.namespace, "Timestamp");
			this.parser.nextTag();			
		}
		if (this.parser.getEventType() == XmlPullParser.START_TAG && this.parser.getName().equals("UTCTimestamp"))
		{
			this.parser.require(XmlPullParser.START_TAG, this.namespace, "UTCTimestamp");
			this.parser.next();
			this.parser.require(XmlPullParser.TEXT, this.namespace, null);
			text = this.parser.getText();
			this.serverTimestamp = text;
			this.parser.nextTag();
			this.parser.require(XmlPullParser.END_TAG, this.namespace, "UTCTimestamp");
			this.parser.nextTag();			
		}
	}

	/**
	 * Each call makes a new Id and overwrites sentRequestId.
	 */
	public String buildRequestXml()
	{
		final StringBuffer bufferXml = new StringBuffer();
		
		// Start building the XML for this request
		bufferXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
			.append("<GetServerTime ").append("   xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\" \n")
			.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n")
			.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n")
			.append("   xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\"\n")
			.append("   Id=\"")
			.append(this.generateRequestId())
			.append("\" Version=\"2.0\" >")
			.append("</GetServerTime>");
		
		return bufferXml.toString();
	}
	
	public void readServerTime(Reader reader ) throws IOException, VipException
	{
		try
		{
			try
			{
				// Clears parsed response fields and the converted serverTimeMillis; sentRequestId is
				// kept.
				this.reset();
				this.parser = new KXmlParser();
				this.parser.setInput(reader);
				this.parseResponse();
				// If no request was built, sentRequestId is null and the NullPointerException is
				// wrapped as E_NET_XML_GENERAL by the catch below.
				if (!this.sentRequestId.equals(this.receivedRequestId))
				{
					throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL);
				}
			}
			catch (final VipException ve)
			{
				throw ve;
			}
			catch( final XmlPullParserException xmlpe )
			{
				throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL, xmlpe);
			}
			catch( final IOException ioe )
			{
				// IOException escapes unwrapped through sneakyThrow.
				throw ioe;
			}
			catch( final Exception e )
			{
				throw new VipException( VipException.ErrorCode.E_NET_XML_GENERAL, e);
			}
			finally
			{
				this.parser = null;
			}
		}
		catch( final Throwable t )
		{
			// sneakyThrow rethrows the caught object unchanged, so callers see the same exception
			// the inner block threw.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Clears per-reply results only; sentRequestId stays for matching.
	 */
	public void reset()
	{
		this.receivedRequestId = null;
		this.statusCode = 0;
		this.statusMessage = null;
		this.serverTimestamp = null;
		this.serverTimeMillis = 0;
	}

	/**
	 * Converts on the first call by appending three zeros to the seconds text, e.g. "12" becomes
	 * 12000; a missing or non-numeric timestamp gives E_NET_XML_WRONG_SERVER_TIME.
	 */
	public long getServerTimeMillis() throws VipException 
	{
		if( this.serverTimeMillis == 0 )
		{
			if( this.serverTimestamp == null )
			{
				throw new VipException( VipException.ErrorCode.E_NET_XML_WRONG_SERVER_TIME);
			}
			 
			// Initial timestamp is in seconds, we need milliseconds
			this.serverTimestamp = this.serverTimestamp+"000";
			
			long time = 0;
			try
			{
				time = Long.parseLong(this.serverTimestamp);
			}
			catch( final NumberFormatException nfe )
			{
				throw new VipException( VipException.ErrorCode.E_NET_XML_WRONG_SERVER_TIME, nfe);
			}
			
			this.serverTimeMillis = time;
		}
		
		return this.serverTimeMillis;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site and the erased cast does nothing at
		// run time, so any Throwable is thrown without a throws clause; the return type only lets
		// callers write throw.
		throw (T) thrown;
	}
}
