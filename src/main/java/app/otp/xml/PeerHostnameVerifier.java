/*
 * Accepts a host name only when it equals the SSL session's peer host, ignoring case, and the
 * platform's default HostnameVerifier also accepts it; a null session, host or peer host, or a
 * mismatch, yields false.
 */
package app.otp.xml;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class PeerHostnameVerifier implements HostnameVerifier {

	public void setPeerHost(
			String host) {
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		boolean verified = false;
		if (null != session) {
			if (null!=session.getPeerHost()&&null!=host&&host.equalsIgnoreCase(session.getPeerHost()))
				verified = true;
		}
		if (verified)
			verified = verifier.verify(host, session);
		return verified;
	}

}
