/*
 * Sends one HTTPS POST of the given body, as JSON or XML, and returns the whole response copied
 * into memory behind a UTF-8 Reader. The finally block of sendRequest closes every stream and the
 * connection before the Reader is used, so the Reader depends only on the copy. The url field is
 * cleared once the body is sent, so a second sendRequest on the same object fails with
 * E_NET_INVALID_PARAMETER. Failures are mapped to VipException codes.
 */
package app.otp.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.credential2.VipException;

public class VipHttpsClient
{
	private String url = null;
	private String postData = null;
	private Writer writer = null;
	private OutputStream outputStream = null;
	private BufferedReader reader = null;
	private DataInputStream inputStream = null;
	SSLContext sslContext = null;
	private HttpsURLConnection connection = null;
	
	/**
	 * Selects the headers, the body encoding and how the reply is read.
	 */
	private boolean jsonMode;
	
	public VipHttpsClient( String url, String data, boolean json) throws VipException
	{
		this.url = url;
		this.postData = data;
		this.jsonMode = json;
		this.sslContext = createSslContext();
	}
	
	/**
	 * Each close has its own try so one failure does not skip the rest, and each field is nulled
	 * so a repeated call does nothing.
	 */
	private void closeStreams()
	{
		if (this.writer != null)
		{
			try { this.writer.close(); } catch (Exception ex) { }
			this.writer = null;
		}
		
		if (this.outputStream != null)
		{
			try { this.outputStream.close(); } catch (Exception ex) { }
			this.outputStream = null;
		}

		if (this.connection != null)
		{
			try { this.connection.disconnect(); } catch (Exception ex) { }
			this.connection = null;
		}

		if (this.reader != null)
		{
			try { this.reader.close(); } catch (Exception ex) { }
			this.reader = null;
		}

		if (this.inputStream != null)
		{
			try { this.inputStream.close(); } catch (Exception ex) { }
			this.inputStream = null;
		}
	}

	/**
	 * A URL that is not https fails the cast with ClassCastException, which sendRequest reports as
	 * E_NET_GENERAL.
	 */
	private void openConnection(final String url) throws IOException, VipException
	{
		URL urlObj;
		urlObj = new URL(url);
		try 
		{
			this.connection = (HttpsURLConnection)urlObj.openConnection();
		} 
		catch( IOException ie )
		{
			throw ie;
		}
		this.connection.setDoOutput(true);
		this.connection.setDoInput(true);
		this.connection.setAllowUserInteraction(true);
		this.connection.setRequestMethod("POST");
		this.connection.setReadTimeout(30000);
		// The verifier is given the host of the URL being opened.
		PeerHostnameVerifier hnv = new PeerHostnameVerifier();
		hnv.setPeerHost(urlObj.getHost());
		this.connection.setHostnameVerifier(hnv);
		
		SSLContext sslContext = this.sslContext;
		if (sslContext == null)
		{
			sslContext = this.createSslContext();
			this.sslContext = sslContext;
		}
		this.connection.setSSLSocketFactory(sslContext.getSocketFactory());
	}
	
	public SSLContext createSslContext() throws VipException 
	{
		try 
		{
			return SSLContext.getDefault();
		}
		catch (NoSuchAlgorithmException nsa) 
		{
			throw new VipException( VipException.ErrorCode.E_FAILED_TO_VERIFY_ROOTCERT, nsa );
		}
	}
	
	public Reader sendRequest() throws VipException 
	{
		try 
		{
			if( this.url == null )
			{
				throw new VipException( VipException.ErrorCode.E_NET_INVALID_PARAMETER);
			}
			
			if( this.postData == null )
			{
				throw new VipException( VipException.ErrorCode.E_NET_INVALID_PARAMETER);
			}
			
			String address = this.url;
			this.openConnection(address);
			
			this.connection.setDoOutput(true); 
			this.connection.setRequestProperty("Cache-Control", "no-cache");
			this.connection.setConnectTimeout(30000);
			
			if(jsonMode)
			{
				this.connection.setRequestProperty("Content-Type", "application/json");
				this.connection.setRequestProperty("Accept", "application/json");
			}
			else
			{
				this.connection.setRequestProperty("Content-Type", "text/xml");
			}

			           
			this.outputStream = this.connection.getOutputStream();
			
			if(this.jsonMode)
			{
				// JSON goes out as UTF-8 bytes; the XML writer has no charset argument, so it uses
				// the platform default.
				this.outputStream.write(this.postData.getBytes("utf-8"));
			}
			else
			{
				this.writer  = new OutputStreamWriter(this.outputStream);
				this.writer.write(this.postData);
				this.writer.flush();
			}
			
			this.url = null;
			
			// Get the response
			final int responseCode =  this.connection.getResponseCode();
            
            // Any status outside 200-299 fails: 302 gives E_NET_GOT_REDIRECT, and e.g. 404 gives
            // E_NET_BAD_HTTP_RESULT.
            if ((responseCode < 200) || (responseCode > 299)) 
            {
                if (responseCode == 302) 
                {
                    throw new VipException( VipException.ErrorCode.E_NET_GOT_REDIRECT);
                }
                
                throw new VipException( VipException.ErrorCode.E_NET_BAD_HTTP_RESULT);
            }

            InputStreamReader stringReader = null;
			this.inputStream = new DataInputStream(this.connection.getInputStream());
					
			byte[] buffer = null;
            
			// Lines are joined without their line breaks, e.g. "{\n}" becomes "{}"; an empty body
			// gives E_NET_NO_RSP_DATA.
			if(this.jsonMode)
			{
				this.reader = new BufferedReader(new InputStreamReader(this.inputStream, "utf-8"));
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = this.reader.readLine()) != null)
					responseStrBuilder.append(""+inputStr);

				String responseData=responseStrBuilder.toString();
				
				if ((responseData == null) || (responseData.equals("")))
	            {
	                throw new VipException( VipException.ErrorCode.E_NET_NO_RSP_DATA);
	            }
				buffer = responseData.getBytes("utf-8");
			}
			else
			{
				// XML needs a Content-Length: an unknown length (-1) or 0 gives E_NET_NO_RSP_DATA,
				// and a body shorter than the length makes readFully throw EOFException, reported
				// as E_NET_IO.
				final int bufferLength = this.connection.getContentLength();
				if (bufferLength <= 0)
	            {
	                throw new VipException( VipException.ErrorCode.E_NET_NO_RSP_DATA);
	            }
				
				buffer = new byte[bufferLength];
				this.inputStream.readFully(buffer );
			}
            
            @SuppressWarnings("resource")
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer, 0, buffer.length);
            
            stringReader = new InputStreamReader(byteArrayInputStream, "UTF-8");
              
            return stringReader;
		}
		catch (final VipException ve) 
		{
			// Codes already set pass through; IOException becomes E_NET_IO, SecurityException
			// E_NO_INTERNET_PERMISSION, anything else E_NET_GENERAL.
			ve.printStackTrace();
			throw ve;
		}
		catch (final IOException ioe) 
		{
		    ioe.printStackTrace();
			throw new VipException( VipException.ErrorCode.E_NET_IO, ioe );
		}
		catch( final SecurityException se )
		{
			throw new VipException( VipException.ErrorCode.E_NO_INTERNET_PERMISSION, se );
		}
		catch (final Exception e) 
		{	
		    e.printStackTrace();
			throw new VipException( VipException.ErrorCode.E_NET_GENERAL, e );
		}
		finally 
		{
			this.closeStreams();
		}
	}
}
