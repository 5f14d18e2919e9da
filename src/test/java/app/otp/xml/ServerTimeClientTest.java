/*
 * Checks the XML clients of the OTP service: server-time requests and shared-secret responses. The
 * first test sends a real request to the fixture server; the others feed prepared responses
 * through a StringReader after buildRequestXml has set up the client's request. Server-time
 * answers must have a zero reason code, or an error carrying that code is raised. Shared-secret
 * parsing must fill only the fields present in each response.
 */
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
        // The fixture sets ServiceUrls and the default trust so the HTTPS client can reach the
        // local server.
        OtpServiceFixture.start();
        ServerTimeClient client = new ServerTimeClient();
        VipHttpsClient http = new VipHttpsClient(ServiceUrls.provisioningUrl, client.buildRequestXml(), false);
        long before = System.currentTimeMillis();
        client.readServerTime(http.sendRequest());

        long serverTime = client.getServerTimeMillis();
        // The server sends whole seconds, so the time in milliseconds is a multiple of 1000; the
        // lower bound allows one second for that truncation.
        assertEquals(0, serverTime % 1000);
        assertTrue(serverTime > before - 1000 && serverTime <= System.currentTimeMillis());
    }

    @Test
    public void answerToAnotherRequestIsRefused() throws Exception {
        ServerTimeClient client = new ServerTimeClient();
        // The request is built first, so the client has a request of its own for the response to
        // be checked against; this answer must be refused with E_NET_XML_GENERAL.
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
            // The reason code is read as hex, so "1A" must surface as error code 0x1A with
            // StatusMessage as the exception message.
            client.readServerTime(new StringReader(response("1", "1A")));
            fail();
        } catch (VipException e) {
            assertEquals(0x1A, e.getErrorCode());
            assertEquals("busy", e.getMessage());
        }
    }

    @Test
    public void secondResponseGivesItsOwnTime() throws Exception {
        ServerTimeClient client = new ServerTimeClient();
        // Pulls the numeric Id attribute out of the request XML so the prepared response echoes
        // the client's own request id.
        String id = client.buildRequestXml().replaceAll("(?s).* Id=\"(\\d+)\".*", "$1");
        client.readServerTime(new StringReader(response(id, "0")));
        // UTCTimestamp is in seconds and is multiplied by 1000: 1700000000 becomes 1700000000000.
        assertEquals(1700000000000L, client.getServerTimeMillis());

        // A second answer 60 s later replaces the stored time rather than keeping the first.
        client.readServerTime(new StringReader(response(id, "0").replace("1700000000", "1700000060")));
        assertEquals(1700000060000L, client.getServerTimeMillis());
    }

    @Test
    public void sharedSecretResponsesReadOnlyTheirOwnFields() throws Exception {
        // The parser's request id "1" matches the RequestId in secretResponse.
        SharedSecretResponseParser parser = new SharedSecretResponseParser("1", "code");
        String ai = "<AI type=\"HMAC-SHA1-TRUNC-6DIGITS\"/>";
        // The IV element holds four bytes, as the assertion expects.
        parser.parse(new StringReader(secretResponse("<IV>AAECAw==</IV>", ai)), "AUTH:HOTP:SHA1:6");
        assertEquals(4, parser.getIv().length);

        // IV and AI are both optional.
        parser.parse(new StringReader(secretResponse("", ai)), "AUTH:HOTP:SHA1:6");
        // A missing IV yields an empty array, not the IV from the earlier parse.
        assertEquals(0, parser.getIv().length);
        parser.parse(new StringReader(secretResponse("", "")), "AUTH:HOTP:SHA1:6");
        // With no AI element the time step still comes from the Usage element, 30 here.
        assertEquals(30, parser.getTimeStep());
        // A counter-based response after it leaves no time step behind.
        parser.parse(new StringReader(secretResponse("", "").replace("<TimeStep>30</TimeStep><Time>0</Time><ClockDrift>4</ClockDrift>", "<Counter>5</Counter>")), "EVENT:HOTP:SHA1:6");
        assertEquals(0, parser.getTimeStep());
    }

    private static String response(String requestId, String reason) {
        return "<?xml version=\"1.0\"?><GetServerTimeResponse RequestId=\"" + requestId + "\" Version=\"2.0\">"
                + "<Status><ReasonCode>" + reason + "</ReasonCode><StatusMessage>busy</StatusMessage></Status>"
                + "<UTCTimestamp>1700000000</UTCTimestamp></GetServerTimeResponse>";
    }

    /**
     * The iv and ai strings are spliced in verbatim, so an empty string leaves that element out of
     * the response.
     */
    private static String secretResponse(String iv, String ai) {
        return "<?xml version=\"1.0\"?><GetSharedSecretResponse RequestId=\"1\" Version=\"2.0\">"
                + "<Status><ReasonCode>0</ReasonCode></Status><SecretContainer Version=\"1.0\"><EncryptionMethod>"
                + "<EncryptionAlgorithm>PBE-AES128-CBC</EncryptionAlgorithm><PBESalt>AAAA</PBESalt>"
                + "<PBEIterationCount>1000</PBEIterationCount>" + iv + "</EncryptionMethod><Device>"
                + "<Secret type=\"HOTP\" Id=\"VSMT1\"><Issuer>OTP</Issuer><Usage otp=\"true\">" + ai
                + "<TimeStep>30</TimeStep><Time>0</Time><ClockDrift>4</ClockDrift></Usage>"
                + "<FriendlyName>VSMT1</FriendlyName><Data><Cipher>AAAA</Cipher><Digest algorithm=\"HMAC-SHA1\">AAAA"
                + "</Digest></Data><Expiry>2040-01-01T00:00:00Z</Expiry></Secret></Device></SecretContainer>"
                + "</GetSharedSecretResponse>";
    }
}
