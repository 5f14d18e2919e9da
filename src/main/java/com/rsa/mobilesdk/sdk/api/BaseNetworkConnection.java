package com.rsa.mobilesdk.sdk.api;

import android.annotation.SuppressLint;

import com.rsa.mobilesdk.sdk.RsaLogger;
import com.rsa.mobilesdk.sdk.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds configured HttpURLConnection objects; subclasses open, send and read them.
 */
public abstract class BaseNetworkConnection {

    /**
     * The constant TAG.
     */
    protected static final String TAG = "NetworkConnection";
    /**
     * The constant READ_TIMEOUT.
     */
    private static final int READ_TIMEOUT = 10000;
    /**
     * The constant CONNECT_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * The constant RETRY_COUNT.
     */
    static final int RETRY_COUNT = 3;

    /**
     * Create an SSL context based on the provided certificate string.
     *
     * @param certificate     the certificate.
     * @return The SSLContext object.
     * @throws IOException              if an I/O error occurs
     * @throws KeyManagementException   if unable to properly encrypt an SSL socket.
     * @throws KeyStoreException        if any problem occurs with the keystore.
     * @throws NoSuchAlgorithmException if no correct SSL algorithm specified.
     * @throws CertificateException     if any exception occurred related to certificate.
     */
    private SSLContext getSslContext(String certificate) throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        // Builds a trust store holding only the given X.509 certificate. Connections using this
        // context accept servers whose chain leads to that certificate instead of the default CAs.
        InputStream caInput = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = Utils.convertStringToInputStream(certificate);
            Certificate ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty keystore; setCertificateEntry fails on a
            // keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, and the finally block still closes the
            // certificate stream.
            throw e;
        } finally {
            if (caInput != null) {
                caInput.close();
            }
        }
    }

    /**
     * Prepares the HttpURLConnection or HttpsURLConnection object based on http or https url.
     *
     * @param urlString       the url string.
     * @param methodType      the method type.
     * @param parameters      the parameters.
     * @param certificate     the certificate.
     * @return The HttpURLConnection object.
     * @throws IOException                    if an I/O error occurs.
     * @throws KeyManagementException         if unable to properly encrypt an SSL socket.
     * @throws KeyStoreException              if any problem occurs with the keystore.
     * @throws NoSuchAlgorithmException       if no correct SSL algorithm specified.
     * @throws CertificateException           if any exception occurred related to certificate.
     */
    @SuppressLint("AllowAllHostnameVerifier")
    HttpURLConnection getConnection(String urlString, String methodType,
                                     Map<String, String> parameters,
                                     String certificate) throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        HttpURLConnection conn;
        try {
            URL url = new URL(urlString);
            // When Utils.isHttpUrl is false, the connection is cast to HttpsURLConnection. A URL
            // that opens another connection type throws ClassCastException here.
            if (Utils.isHttpUrl(urlString)) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                conn = httpsURLConnection;
                // With a null certificate the platform's default trust is kept. NetworkConnection
                // always passes null.
                if (certificate != null) {
                    SSLContext context = getSslContext(certificate);
                    httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                }
            }
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            // The method and headers must be set before the connection opens; they cannot change
            // afterwards.
            conn.setRequestMethod(methodType);
            if (parameters != null) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            conn.setDoInput(true);
        } catch (Exception e) {
            RsaLogger.log(TAG, "Error while creating HttpURLConnection/HttpsURLConnection");
            throw e;
        }
        return conn;
    }
}
