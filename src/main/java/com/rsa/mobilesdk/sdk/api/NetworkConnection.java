package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.RsaLogger;
import com.rsa.mobilesdk.sdk.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

/**
 * Sends one HTTP request per attempt and retries failed attempts from execute, up to RETRY_COUNT
 * in total.
 */
class NetworkConnection extends BaseNetworkConnection {

    /**
     * Initiates an HttpRequest based on the provided params.
     *
     * @param urlString  the url.
     * @param methodType the method type.
     * @param parameters the parameters.
     * @param requestParam the request param.
     * @return the response as String.
     * @throws IOException              if an I/O error occurs
     * @throws KeyManagementException   if unable to properly encrypt an SSL socket.
     * @throws KeyStoreException        if any problem occurs with the keystore.
     * @throws NoSuchAlgorithmException if no correct SSL algorithm specified.
     * @throws CertificateException     if any exception occurred related to certificate.
     */
    private String executeInternal(String urlString, String methodType,
                                   Map<String, String> parameters,
                                   String requestParam) throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        String response = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // A null certificate keeps the default trust for HTTPS.
            connection = getConnection(urlString, methodType, parameters, null);
            if (connection == null) {
                throw new IllegalStateException("HttpURLConnection/HttpsUrlConnection "
                        + "object should not be null");
            }
            // A body is written only when requestParam is non-null; otherwise the request goes out
            // without one.
            if (requestParam != null) {
                RsaLogger.logLengthy(TAG, "API POST Request=" + requestParam);
                connection.setDoOutput(true);
                // The writer uses the platform default charset, which is UTF-8 on Android.
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(requestParam);
                wr.flush();
            }
            connection.connect();
            // This blocks until the status line arrives, bounded by the read timeout.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            // Codes up to 210 are read as success. Anything above throws IOException, which
            // execute treats as a failed attempt and may retry.
            if (responseCode > 210) {
                throw new IOException("HTTP error code: " + responseCode + "HTTP message: "
                        + responseMessage);
            } else {
                in = connection.getInputStream();
                // If no stream is returned, response stays null. The parsers then report
                // INVALID_JSON or throw.
                if (in != null) {
                    response = Utils.convertInputStreamToString(in);
                }
                RsaLogger.logLengthy(TAG, "API Response=" + response);
            }
        } catch (Throwable ex) {
            throw ex;
        } finally {
            // Both are released in finally, so a failed attempt frees its connection before the
            // next retry.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Creates a NetworkConnection object.
     *
     * @return the NetworkConnection object.
     */
    public static NetworkConnection getInstance() {
        return new NetworkConnection();
    }

    /**
     * Instantiates a new Network connection.
     */
    private NetworkConnection() {
        super();
    }

    /**
     * Validates the param and makes a http request based on the ApiMethods and param.
     *
     * @param baseUrl       the base url.
     * @param apiMethods    the api methods.
     * @param headers       the headers.
     * @param requestParams the request params.
     * @return the String containing the HttpUrlConnection response.
     * @throws IOException              if an I/O error occurs
     * @throws KeyManagementException   if unable to properly encrypt an SSL socket.
     * @throws KeyStoreException        if any problem occurs with the keystore.
     * @throws NoSuchAlgorithmException if no correct SSL algorithm specified.
     * @throws CertificateException     if any exception occurred related to certificate.
     */
    String execute(String baseUrl, ApiConstants.ApiMethods apiMethods,
                   Map<String, String> headers, String requestParams)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        String result = null;

        // These checks run before any attempt, so an IllegalArgumentException is never retried.
        if (baseUrl == null) {
            throw new IllegalArgumentException("URL should not be null");
        }
        if (apiMethods == null) {
            throw new IllegalArgumentException("ApiMethods should not be null");
        }
        if (apiMethods.getMethodName() == null) {
            throw new IllegalArgumentException("Method name should not be null");
        }
        if (apiMethods.getMethodType() == null) {
            throw new IllegalArgumentException("Method type should not be null");
        }

        // Plain concatenation with no separator added, so baseUrl must end with any slash the
        // method name needs.
        String url = baseUrl + apiMethods.getMethodName();
        RsaLogger.log(TAG, "Request Url=" + url);

        // Attempts run back to back with no delay, and the first success breaks out. Earlier
        // failures are only logged; the last one is rethrown.
        for (int i = 0; i < RETRY_COUNT; ++i) {
            try {
                result = executeInternal(url, apiMethods.getMethodType(), headers, requestParams);
                break; // If the call succeeds, break.
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    RsaLogger.log(TAG, e.getMessage());
                }
                if (i == RETRY_COUNT - 1) {
                    throw e; // Retry didn't work. Throw exception.
                }
            }
        }
        // result is null only when executeInternal returned null because no input stream was
        // available.
        return result;
    }
}
