/*
 * Provisions a credential from a service over HTTPS on a worker thread and reports the outcome to
 * a callback. requestCredentialAsync checks its arguments, captures a main-looper Handler when
 * called on the main thread, and starts a CredentialTask. The task's run calls requestCredential,
 * which sends the shared-secret request, parses the reply and sets the record's time.
 * createCredential then decrypts the record's cipher and builds the credential class that matches
 * the OtpFormat. Exceptions on this path are wrapped as VipException and handed to the callback
 * with a null credential.
 */
package app.credential2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.Reader;

import ocra.CipherService;
import app.otp.xml.SecretResponseParser;
import app.otp.xml.ServerTimeClient;
import app.otp.xml.SharedSecretRecord;
import app.otp.xml.SharedSecretRequest;
import app.otp.xml.SharedSecretResponseParser;
import app.otp.xml.VipHttpsClient;

public class CredentialLoader {
    /**
     * Used as the service url by requestEventCredentialAsync.
     */
    private static final String defaultServiceUrl = ServiceUrls.provisioningUrl;

    /**
     * Asks the service for its current time in milliseconds. IO failures map to E_NET_IO, a
     * VipException passes through unchanged, and any other exception maps to E_NET_GENERAL.
     */
    private static long fetchServerTime(String url) throws VipException {
        try {
            // Create the request.
            ServerTimeClient stc = new ServerTimeClient();
            String requestData = stc.buildRequestXml();

            // Send it.
            VipHttpsClient client = new VipHttpsClient(url, requestData, false);
            Reader reader = client.sendRequest();
            stc.readServerTime(reader);

            return stc.getServerTimeMillis();
        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException e) {
            throw e;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_NET_GENERAL, e);
        }
    }
    
    private static Credential createCredential(Context context, SharedSecretRecord sp, String provisioningUrl, OtpFormat intent) throws VipException {
        try {
            CipherService crypto = new CipherService();
            // The clear cipher replaces the record's cipher before construction, so each
            // credential constructor reads the decrypted bytes from sp.
            byte[] clearCipher = crypto.decryptPdu(sp);
            sp.setCipher(clearCipher);

            Credential credential;
            // AUTH_SIGN, AUTH and EVENT each get their own class, and every other OtpFormat value
            // falls to VipCredential2. EVENT builds a TokenCredential2, whose constructor also
            // contacts the service to sync its time offset and send token attributes, so that case
            // can fail with a network error.
            switch (intent) {
                case AUTH_SIGN:
                    credential = new TokenCredential(context, sp, provisioningUrl);
                    break;
                case EVENT:
                    credential = new TokenCredential2(context, sp, provisioningUrl);
                    break;
                case AUTH:
                    credential = new VipCredential(context, sp, provisioningUrl);
                    break;
                default:
                    credential = new VipCredential2(context, sp, provisioningUrl);
                    break;
            }
            return credential;
        } 
        catch (VipException vex) {
        	throw vex;
        }
        catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_CRYPTO_NEW_CREDENTIAL_GENERAL, e);
        }
    }
    
    private static Credential requestCredential(Context context, String url, String tokenModel, String activationCode, OtpFormat intent) throws VipException {
        try {
            SharedSecretRequest requestBuilder = new SharedSecretRequest(activationCode, tokenModel);
            // The format's string form names the algorithm suite, and the same string later
            // selects the parser and is passed to parse.
            requestBuilder.setAlgorithmSuite(intent.toString());
            String xml = requestBuilder.getRequestXml();

            VipHttpsClient client = new VipHttpsClient(url, xml, false);
            Reader reader = client.sendRequest();
            SharedSecretRecord secret;
			// A format whose string form contains AUTH or EVENT is read by
			// SharedSecretResponseParser, and any other format is read by SecretResponseParser.
			if (intent.toString().contains("AUTH") || intent.toString().contains("EVENT")) {
				secret = new SharedSecretResponseParser(requestBuilder.getRequestId(), activationCode);
			} else {
				secret = new SecretResponseParser(requestBuilder.getRequestId(), activationCode);
			}
			secret.parse(reader, intent.toString());

            // A timestamp in the response is taken as seconds, and appending "000" turns it into
            // milliseconds, so "1234" becomes 1234000. When the response has no timestamp, the
            // time is fetched from the same url.
            String utcTimestamp = secret.getUtcTimestamp();
            if (utcTimestamp == null) {
                secret.setTime(fetchServerTime(url));
            } else {
                secret.setTime(Long.parseLong(utcTimestamp + "000"));
            }

            return createCredential(context, secret, url, intent);
        } catch (IOException e) {
            throw new VipException(VipException.ErrorCode.E_NET_IO, e);
        } catch (VipException e) {
            throw e;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_NET_GENERAL, e);
        }
    }

    public static void requestCredentialAsync(Context context, OperationCallback listener, String activationCode, String tokenModel, String serviceUrl, OtpFormat intent) throws VipException {
        // The check runs before any thread starts, so bad arguments throw to the caller and the
        // listener is never called.
        if ((tokenModel == null) || (activationCode == null) || (intent == null) || (listener == null) || activationCode.isEmpty() || tokenModel.isEmpty() || 
        		(serviceUrl.isEmpty()) || !serviceUrl.contains("https")) {
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        }
        // A Handler is created only on the main thread, so the callback then runs back on the main
        // thread. From any other calling thread the handler stays null, and the listener is called
        // on the worker thread.
        Handler handler = null;
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            handler = new Handler(Looper.getMainLooper());
        }
        new CredentialTask(context, listener, handler, activationCode, tokenModel, serviceUrl, intent).start();
    }

    public static void requestEventCredentialAsync(Context context, OperationCallback listener, String activationCode, String tokenModel) throws VipException {
        requestCredentialAsync(context, listener, activationCode, tokenModel, defaultServiceUrl, OtpFormat.EVENT);
    }

    /**
     * Runs one provisioning request and reports through the listener once.
     */
    private static class CredentialTask extends Thread {
        private Context context;
        private OperationCallback listener;
        private final Handler handler;
        final String activationCode;
        final String tokenModel;
        final String serviceUrl;
        final OtpFormat credentialKind;

        public CredentialTask(Context context, OperationCallback listener, Handler handler, String activationCode, String tokenModel, String serviceUrl, OtpFormat credentialKind) {
            this.context = context;
            this.listener = listener;
            this.handler = handler;
            this.activationCode = activationCode;
            this.tokenModel = tokenModel;
            this.serviceUrl = serviceUrl;
            this.credentialKind = credentialKind;
        }

		/**
		 * As called from run, exactly one of credential and cause is non-null.
		 */
		private void notifyListener(final Credential credential, final VipException cause) {
            if (handler == null){
                listener.onFinished(cause, credential);
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(cause, credential);
                    }
                });
            }
        }

        @Override
        public void run() {
        	Credential deviceCredential = null;
        	VipException issue = null;
            try {
                deviceCredential = requestCredential(context, serviceUrl, tokenModel, activationCode, credentialKind);
            } catch (VipException e) {
                issue = e;
            }
            // A failed request still reaches the listener, with the credential left null and the
            // exception as the cause.
            notifyListener(deviceCredential, issue);
        }
    }
}
