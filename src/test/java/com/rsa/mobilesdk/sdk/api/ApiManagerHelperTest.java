/*
 * Calls ApiManagerHelper.getNonce against a local ValidationBackendServer, once with the key the
 * server was built with and once with another key, checking the nonce length and the retry count.
 */
package com.rsa.mobilesdk.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.rsa.mobilesdk.sdk.Utils;
import com.rsa.mobilesdk.sdk.api.model.Nonce;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import validation.server.ValidationBackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerHelperTest {

    /**
     * JUnit builds a new instance per test, so each test has its own server and request count; the
     * constructor declares Exception because this initializer may throw.
     */
    private final ValidationBackendServer server = new ValidationBackendServer("access-key", null);

    public ApiManagerHelperTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getNonceReturnsTheIssuedNonce() {
        // The access key is passed already Base64-encoded through Utils.convertToBase64.
        ApiResponse<Nonce> response = ApiManagerHelper.getInstance().getNonce(server.url(), Utils.convertToBase64("access-key"),
                null, "device-1", "com.alvavan.globalstockandrewards", Collections.singletonList("ZGlnZXN0"));

        assertTrue(response.isStatus());
        // The returned nonce is Base64 text that decodes to 32 bytes.
        assertEquals(32, Base64.decode(response.getResponse().getNonce(), Base64.DEFAULT).length);
    }

    @Test
    public void refusedRequestIsTriedThreeTimesThenGivesNull() {
        ApiResponse<Nonce> response = ApiManagerHelper.getInstance().getNonce(server.url(), Utils.convertToBase64("other-key"),
                null, "device-1", "com.alvavan.globalstockandrewards", Collections.singletonList("ZGlnZXN0"));

        // A refused request is sent three times in all and then yields null rather than an error
        // response.
        assertNull(response);
        assertEquals(3, server.requestCount());
    }
}
