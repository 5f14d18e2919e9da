package app.otp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.credential2.OtpServiceFixture;
import app.credential2.ServiceUrls;
import app.credential2.VipException;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeClientTest {

    @Test
    public void readsTheServerClock() throws Exception {
        OtpServiceFixture.start();
        ServerTimeClient client = new ServerTimeClient();
        VipHttpsClient http = new VipHttpsClient(ServiceUrls.provisioningUrl, client.buildRequestXml(), false);
        long before = System.currentTimeMillis();
        client.readServerTime(http.sendRequest());

        long serverTime = client.getServerTimeMillis();
        assertEquals(0, serverTime % 1000);
        assertTrue(serverTime > before - 1000 && serverTime <= System.currentTimeMillis());
    }

    @Test
    public void answerToAnotherRequestIsRefused() throws Exception {
        ServerTimeClient client = new ServerTimeClient();
        client.buildRequestXml();
        try {
            client.readServerTime(new StringReader(response("1", "0")));
            fail();
        } catch (VipException e) {
            assertEquals(VipException.ErrorCode.E_NET_XML_GENERAL.getCode(), e.getErrorCode());
        }
    }

    @Test
    public void nonzeroReasonCodeIsReportedWithItsCode() throws Exception {
        ServerTimeClient client = new ServerTimeClient();
        client.buildRequestXml();
        try {
            client.readServerTime(new StringReader(response("1", "1A")));
            fail();
        } catch (VipException e) {
            assertEquals(0x1A, e.getErrorCode());
            assertEquals("busy", e.getMessage());
        }
    }

    private static String response(String requestId, String reason) {
        return "<?xml version=\"1.0\"?><GetServerTimeResponse RequestId=\"" + requestId + "\" Version=\"2.0\">"
                + "<Status><ReasonCode>" + reason + "</ReasonCode><StatusMessage>busy</StatusMessage></Status>"
                + "<UTCTimestamp>1700000000</UTCTimestamp></GetServerTimeResponse>";
    }
}
