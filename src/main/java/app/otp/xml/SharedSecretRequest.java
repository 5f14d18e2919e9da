/*
 * Builds a shared-secret request XML holding the escaped token model and activation code, an
 * algorithm element derived from the optional colon-separated suite, and fixed HTTPS delivery and
 * PBE-AES128-CBC encryption entries. Each build makes a new random Id, which getRequestId then
 * returns for matching against the reply.
 */
package app.otp.xml;

import java.util.Random;

import app.credential2.VipException;

public class SharedSecretRequest
{
	private String algorithmSuite = null;
	private static char[] _hextable = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Null until the first getRequestXml call.
	 */
	String requestId;

	String activationCode;

	String tokenModel;

	public SharedSecretRequest(String activationCode, String tokenModel) 
	{
		this.activationCode = activationCode;
		this.tokenModel = tokenModel;
	}

	// Escapes XML special characters; null stays null.
	private static String escapeXml(final String value)
	{
		if (value == null)
		{
			return null;
		}
		// & is replaced first so the entities added by later replacements are not escaped again;
		// e.g. "a<b" becomes "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private String buildRequestXml() throws VipException 
	{
		final StringBuffer bufferXml = new StringBuffer();
		String algsuite = this.algorithmSuite, algsuiteXml = null, hashalg, otplen;
		
		// For a suite beginning auth or event, field 2 is the hash name and the first character of
		// field 3 the length, which must be 6: "AUTH:x:SHA256:6" gives HMAC-SHA256-TRUNC-6DIGITS.
		if (algsuite != null)
		{
			final String parts[] = algsuite.split(":");
			if (parts[0].substring(0, 4).equalsIgnoreCase("auth")) 
			{
				hashalg = parts[2];
				otplen = parts[3].substring(0, 1);
				if (!otplen.equals("6"))
				{
					throw new VipException( VipException.ErrorCode.E_GENERAL_INVALID_OTPLENGTH);
				}
				
				StringBuilder sb = new StringBuilder().append("<OtpAlgorithm type=\"HMAC-");
				sb.append(escapeXml(hashalg)).append("-TRUNC-").append(otplen).append("DIGITS\"/>\n");
				algsuiteXml = sb.toString();
			}
			else if (parts[0].substring(0, 5).equalsIgnoreCase("event")) 
			{
				hashalg = parts[2];
				otplen = parts[3].substring(0, 1);
				if (!otplen.equals("6"))
				{
					throw new VipException( VipException.ErrorCode.E_GENERAL_INVALID_OTPLENGTH);
				}
				
				StringBuilder sb = new StringBuilder().append("<OtpAlgorithm type=\"HMAC-");
				sb.append(escapeXml(hashalg)).append("-TRUNC-").append(otplen).append("DIGITS\"/>\n");
				algsuiteXml = sb.toString();
			}
			
			// A suite beginning ocra is sent whole, escaped, in an OCRASuite element instead.
			if (parts[0].substring(0, 4).equalsIgnoreCase("ocra")) 
			{
				algsuiteXml = "<OCRASuite type=\"" + escapeXml(this.algorithmSuite) + "\"/>\n";
			}
		}
		else
		{
			// defaulting to HMAC-SHA1 / 6 digits
			algsuiteXml = "   <OtpAlgorithm type=\"HMAC-SHA1-TRUNC-6DIGITS\"/>\n";
		}
		
		// Start building the XML for this request
		bufferXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
			.append("<GetSharedSecret ")
				.append("   xmlns=\"https://schemas.vip.symantec.com/2006/08/vipservice\" \n")
				.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n")
				.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n")
				.append("   xsi:schemaLocation=\"https://schemas.vip.symantec.com/2006/08/vipservice\"\n")
				.append("   Id=\"")
				.append(this.generateRequestId())
				.append("\" Version=\"2.0\" >")
				
					// include the token model and activation code
					.append("   <TokenModel>")
					.append(escapeXml(this.tokenModel))
					.append("</TokenModel>\n")
					
					.append("   <ActivationCode>")
					.append(escapeXml(this.activationCode))
					.append("</ActivationCode>\n")
					
					.append(algsuiteXml)
					
					.append("   <SharedSecretDeliveryMethod>")
					.append("HTTPS")
					.append("</SharedSecretDeliveryMethod>\n")
					
					.append("<SupportedEncryptionAlgorithm>")
					.append("PBE-AES128-CBC")
					.append("</SupportedEncryptionAlgorithm>\n")
					
			.append("</GetSharedSecret>");
		
		return bufferXml.toString();
	}
	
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
		this.requestId = requestId;
		return requestId;
	}

	/**
	 * Every call regenerates the Id, so getRequestId matches only the latest XML.
	 */
	public String getRequestXml() throws VipException
	{
		return this.buildRequestXml();
	}
	
	public void setAlgorithmSuite(String algsuite)
	{
		this.algorithmSuite = algsuite;
	}
	
	public String getRequestId()
	{
		return this.requestId;
	}
}
