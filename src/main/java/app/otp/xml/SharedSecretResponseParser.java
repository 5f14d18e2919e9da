/*
 * Parses an XML GetSharedSecretResponse from a Reader into the fields that the SharedSecretRecord
 * getters return. parse clears earlier results, builds a fresh KXmlParser into parser_, and walks
 * the document from the top down: the root header and Status, an optional delivery method, a
 * SecretContainer holding EncryptionMethod and one Device with one Secret, then an optional
 * UTCTimestamp. Each parseX method expects the parser on its start tag and leaves it on the tag
 * after its end tag, so the order of calls mirrors the order of elements. Any mismatch raises
 * VipException, and the response's RequestId must finally equal the id given to the constructor.
 */
package app.otp.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.credential2.VipException;
import org.spongycastle.util.encoders.Base64;
import lombok.SneakyThrows;
import org.kxml2.io.KXmlParser;

/**
 * Results stay in fields until the next parse or clear, and the XML parser object exists only
 * while parse runs.
 */
public class SharedSecretResponseParser implements SharedSecretRecord {
    /**
     * After parsing, expectedRequestId must equal the response's RequestId. keyId is only
     * handed back by getKeyId.
     */
    public SharedSecretResponseParser(String expectedRequestId, String keyId) {
        expectedRequestId_ = expectedRequestId;
        keyId_ = keyId;
    }

    /**
     * Runs while the parser still sits on the root start tag, because parseHeader reads Version
     * and RequestId there before it steps into Status; a nonzero reason code throws before Status
     * is closed.
     */
    private void parseStatus() throws IOException, XmlPullParserException, VipException {
        parseHeader();
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Status");
        parser_.nextTag();
        parseReasonCode();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Status");
        parser_.nextTag();
    }

    /**
     * Only type HOTP or Certificate is accepted, and the type picks one of the two Usage parsers.
     * Issuer, FriendlyName and Expiry texts are read and discarded, while Data fills cipher_,
     * digest_ and digestBits_.
     */
    private void parseSecret() throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Secret");
        secretId_ = parser_.getAttributeValue(nameSpace_, "Id");
        String algorithm = parser_.getAttributeValue(nameSpace_, "type");
        if (algorithm == null) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        if (!algorithm.equals("HOTP") && !algorithm.equals("Certificate")) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        parser_.nextTag();

        // Issuer
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Issuer");
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        parser_.getText();
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Issuer");
        parser_.nextTag();

        // A Certificate secret must have an empty Usage, while a HOTP secret carries the optional
        // AI element and then counter or time-step children.
        if (algorithm.equals("Certificate")) {
            parseCertificateUsage();
        } else {
            parseHotpUsage();
        }

        parser_.require(XmlPullParser.START_TAG, nameSpace_, "FriendlyName");
        parser_.next();
        parser_.getText();
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "FriendlyName");
        parser_.nextTag();

        parseData();

        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Expiry");
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        parser_.getText();
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Expiry");
        parser_.nextTag();

        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Secret");
        parser_.nextTag();
        // Each Device holds exactly one Secret, so a second sibling Secret start tag is rejected.
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("Secret".equals(parser_.getName()))
        ) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
    }

    /**
     * The ReasonCode text is read as hexadecimal, so "0" gives statusCode_ 0 and "1A" gives 26;
     * text that is not hex becomes the generic XML error.
     */
    private void parseReasonCode() throws  IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "ReasonCode");
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        String reasonCode = parser_.getText();
        try {
            statusCode_ = Integer.parseInt(reasonCode, 16);
        } catch (NumberFormatException e) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL, e);
        }

        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, null, "ReasonCode");
        parser_.nextTag();

        // StatusMessage and ErrorDetail are optional, and they are parsed before the check so that
        // statusMessage_ can go into the thrown exception.
        parseStatusMessage();
        parseErrorDetail();

        // Any nonzero code stops the whole parse with the server's code and message; for example
        // "FF" throws with code 255.
        if (0 != statusCode_) {
            throw new VipException(this.statusCode_, this.statusMessage_);
        }
    }

    /**
     * This element is optional: when the current tag is not UTCTimestamp the parser is left where
     * it is and utcTimestamp_ stays null.
     */
    private void parseUtcTimestamp()
            throws IOException, XmlPullParserException {
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("UTCTimestamp".equals(parser_.getName()))
        ) {
            parser_.require(XmlPullParser.START_TAG, nameSpace_, "UTCTimestamp");
            parser_.next();
            parser_.require(XmlPullParser.TEXT, nameSpace_, null);
            utcTimestamp_ = parser_.getText();
            parser_.nextTag();
            parser_.require(XmlPullParser.END_TAG, nameSpace_, "UTCTimestamp");
            parser_.nextTag();
        }
    }

    /**
     * Usage must carry otp="true". The mode comes from the authInfo string passed to parse, not
     * from the XML: if that string contains EVENT, only Counter is read into counter_; otherwise
     * TimeStep, Time and ClockDrift must appear in that order.
     */
    private void parseHotpUsage()
            throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, null, "Usage");
        String attrValue = parser_.getAttributeValue(nameSpace_, "otp");
        if ((attrValue == null) || !attrValue.equals("true")) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }

        parser_.nextTag();

        parseAuthInfo();
        // AuthInfo
        if (rawAuthInfo_.contains("EVENT")) {
            counter_ = Long.parseLong(readElementText("Counter"));
        } else {
            timeStep_ = Integer.parseInt(readElementText("TimeStep"));
            // Time and ClockDrift are parsed only so that a malformed number throws, and their
            // values are not kept; a NumberFormatException ends as the generic XML error through
            // the catch-all in parse.
            Long.parseLong(readElementText("Time"));
            Integer.parseInt(readElementText("ClockDrift"));
        }

        parser_.require(XmlPullParser.END_TAG, null, "Usage");
        parser_.nextTag();
    }

    /**
     * Usage must carry otp="true" and contain no child elements, because the next tag after it has
     * to be an end tag of any name.
     */
    private void parseCertificateUsage()
            throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, null, "Usage");
        String attrValue = parser_.getAttributeValue(nameSpace_, "otp");
        if ((attrValue == null) || !attrValue.equals("true")) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }

        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, null, null);
        parser_.nextTag();
    }
    
    /**
     * Checks the shape N.N, with a first digit from 1 to 9 and a last digit from 0 to 9. "2.0"
     * passes; null, "10.0" (length 4) and "0.5" throw.
     */
    private char[] parseVersionNumber(String number) throws VipException {
        if (number == null) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        if (number.length() != 3) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        char[] chars = number.toCharArray();
        if ((chars[0] < '1') || (chars[0] > '9') ||	// N
             (chars[1] != '.') ||					// .
             (chars[2] < '0') ||		            // N
             (chars[2] > '9')) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        return chars;
    }

    /**
     * Streams the decoded bytes into an in-memory buffer and returns them as a new array.
     */
    private byte[] decodeBase64(String encodedBuffer) throws IOException {
        ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
        Base64.decode(encodedBuffer, aBuffer);
        return aBuffer.toByteArray();
    }

    /**
     * Reads one simple element of the form <name>text</name>, returns its text unparsed and leaves
     * the parser on the tag that follows.
     */
    private String readElementText(String elementName)
            throws IOException, XmlPullParserException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, elementName);
        parser_.next();
        String val = parser_.getText();
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, elementName);
        parser_.nextTag();
        return val;
    }

    /**
     * Cipher must come first and is Base64-decoded into cipher_. Digest must follow it directly,
     * and no other element may sit inside Data.
     */
    private void parseData()
            throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Data");
        parser_.nextTag();

        // Cipher
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Cipher");
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        cipher_ = decodeBase64(parser_.getText());
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Cipher");
        parser_.nextTag();

        parseDigest();

        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Data");
        parser_.nextTag();
    }

    /**
     * Wraps the single Secret, and a second Device sibling is rejected in the same way as a second
     * Secret.
     */
    private void parseDevice()
            throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "Device");
        parser_.nextTag();

        parseSecret();

        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Device");
        parser_.nextTag();
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("Device".equals(parser_.getName()))
        ) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
    }

    /**
     * Separate error codes tell a stream that fails at the document start
     * (E_NET_RECEIVE_RESPONSE_ERROR) apart from XML whose root is not GetSharedSecretResponse
     * (E_NET_CONNECT_FAILED). Later XML failures become the general code in parse.
     */
    private void parseSharedSecretResponse()
            throws IOException, XmlPullParserException, VipException {
        try {
            parser_.require(XmlPullParser.START_DOCUMENT, nameSpace_, null);
            parser_.next();
        } catch (XmlPullParserException e) {
            throw new VipException(VipException.ErrorCode.E_NET_RECEIVE_RESPONSE_ERROR, e);
        }
        try {
            parser_.require(XmlPullParser.START_TAG, nameSpace_, "GetSharedSecretResponse");
        } catch (XmlPullParserException e) {
            throw new VipException(VipException.ErrorCode.E_NET_CONNECT_FAILED, e);
        }

        // The order matters because each step starts where the previous one stopped; the delivery
        // method and timestamp are skipped when their tags are absent.
        parseStatus();
        parseDeliveryMethod();
        parseSecretContainer();
        parseUtcTimestamp();

        parser_.require(XmlPullParser.END_TAG, nameSpace_, "GetSharedSecretResponse");
        parser_.next();
        parser_.require(XmlPullParser.END_DOCUMENT, nameSpace_, null);
    }

    /**
     * Only PBE-AES128-CBC is accepted, and it sets keyLength_ to 128. Every other name throws,
     * including the listed 3DES, NONE and RSA values.
     */
    private void parseEncryptionAlgorithm()
            throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "EncryptionAlgorithm");
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        String algorithm = parser_.getText();
        if (algorithm.equals("PBE-AES128-CBC")) {
            keyLength_ = 128;
        } else if (algorithm.equals("PBE-3DES-128-CBC") ||
                algorithm.equals("PBE-3DES-168-CBC") ||
                algorithm.equals("PBE-3DES-112-CBC") ||
                algorithm.equals("NONE") ||
                algorithm.equals("RSA")) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        } else {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }

        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "EncryptionAlgorithm");
        parser_.nextTag();
    }

    /**
     * encryptionMethod_ comes from setEncryptionMethod before parse, and clear does not reset it.
     * Unless it equals cert, an EncryptionAlgorithm element must come first; either way the next
     * child must be PBESalt, and EncKeyLabel or any other element is rejected.
     */
    private void parseEncryptionMethod() throws IOException, XmlPullParserException, VipException {
        parser_.require(XmlPullParser.START_TAG, nameSpace_, "EncryptionMethod");
        parser_.nextTag();

        if (
            this.getEncryptionMethod() == null || !this.getEncryptionMethod().equals("cert")) {
            parseEncryptionAlgorithm();
        }
        // [cert]
        parser_.require(XmlPullParser.START_TAG, nameSpace_, null);

        String elementName = parser_.getName();
        if (elementName == null) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        if (elementName.equals("PBESalt")) {
            parser_.next();
            parser_.require(XmlPullParser.TEXT, nameSpace_, null);
            salt_ = decodeBase64(parser_.getText());

            parser_.nextTag();
            parser_.require(XmlPullParser.END_TAG, nameSpace_, "PBESalt");
            parser_.nextTag();

            // After PBESalt, PBEIterationCount and IV are both optional but must appear in this
            // order. A missing count leaves iterationCount_ at 0, and a missing IV leaves iv_
            // null, which getIv reports as an empty array.
            if (parser_.getEventType() == XmlPullParser.START_TAG) {
                if (parser_.getName().equals("PBEIterationCount")) {
                    parser_.next();
                    parser_.require(XmlPullParser.TEXT, nameSpace_, null);
                    iterationCount_ = Integer.parseInt(parser_.getText());

                    parser_.nextTag();
                    parser_.require(XmlPullParser.END_TAG, nameSpace_, "PBEIterationCount");
                    parser_.nextTag();
                } else {
                    iterationCount_ = 0;
                }

                // When the parser already sits on </EncryptionMethod>, getName returns that name,
                // so this test is false and the IV step is skipped.
                if (parser_.getName().equals("IV")) {
                    parser_.next();
                    parser_.require(XmlPullParser.TEXT, nameSpace_, null);
                    iv_ = decodeBase64(parser_.getText());

                    parser_.nextTag();
                    parser_.require(XmlPullParser.END_TAG, nameSpace_, "IV");
                    parser_.nextTag();
                }
            }
            parser_.require(XmlPullParser.END_TAG, nameSpace_, "EncryptionMethod");
            parser_.nextTag();
        } else if (parser_.getName().equals("EncKeyLabel")){
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        } else {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
    }

    /**
     * Together with parseVersionNumber, only the exact string "2.0" is accepted, so "2.1" or "3.0"
     * throw.
     */
    private void checkVersion() throws  VipException {
        String version = parser_.getAttributeValue(nameSpace_, "Version");
        char[] versionChars = parseVersionNumber(version);
        if ((versionChars[0] != '2') ||	// N
                (versionChars[1] != '.') ||	// .
                (versionChars[2] != '0')) {		// N
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
    }

    /**
     * Maps the Digest algorithm attribute to digestBits_: HMAC-SHA1 gives 1, which isHmacSha1
     * tests for, while HMAC-SHA256 and HMAC-SHA512 give 256 and 512. The element text is the
     * Base64-encoded digest.
     */
    private void parseDigest()
            throws IOException, XmlPullParserException, VipException {
        if (
            (parser_.getEventType() != XmlPullParser.START_TAG) ||
            !parser_.getName().equals("Digest")) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }

        String hmac = parser_.getAttributeValue(nameSpace_, "algorithm");
        if (hmac == null) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        if (hmac.equals("HMAC-SHA1")) {
            digestBits_ = 1;
        } else if (hmac.equals("HMAC-SHA256")) {
            digestBits_ = 256;
        } else if (hmac.equals("HMAC-SHA512")) {
            digestBits_ = 512;
        } else {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        parser_.next();
        parser_.require(XmlPullParser.TEXT, nameSpace_, null);
        digest_ = decodeBase64(parser_.getText());
        parser_.nextTag();
        parser_.require(XmlPullParser.END_TAG, nameSpace_, "Digest");
        parser_.nextTag();
    }

    /**
     * Optional; its text is read and discarded, and the parser is left after </ErrorDetail>.
     */
    private void parseErrorDetail() throws IOException, XmlPullParserException {
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("ErrorDetail".equals(parser_.getName()))
        ) {

            parser_.next(); // <text>
            parser_.require(XmlPullParser.TEXT, null, null);
            parser_.getText();
            parser_.nextTag(); // </ErrorDetail>

            parser_.require(XmlPullParser.END_TAG, null, "ErrorDetail");
            parser_.nextTag();
        }
    }

    /**
     * The AI element is optional and must have type HMAC-SHA1-TRUNC-6DIGITS. Its own content is
     * not read: authInfo_ is copied from the string passed to parse. When AI is absent, authInfo_
     * stays null and getAuthInfo returns an empty string.
     */
    private void parseAuthInfo() throws IOException, XmlPullParserException, VipException {
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("AI".equals(parser_.getName()))
        ) {

            String algorithm = parser_.getAttributeValue(nameSpace_, "type");
            if (algorithm == null) {
                throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
            }
            if (!algorithm.equals("HMAC-SHA1-TRUNC-6DIGITS")) {
                throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
            }

            authInfo_ = this.rawAuthInfo_;
            String toks[] = authInfo_.split(":");
            // digits_ is the first character of the fourth colon-separated field, so for an
            // authInfo such as a:b:c:6x the token is "6x" and digits_ becomes 6.
            digits_ = Integer.parseInt(toks[3].substring(0, 1));

            // AI must hold no child elements, because the next tag has to be its own end tag.
            parser_.nextTag(); // </AI>
            parser_.require(XmlPullParser.END_TAG, null, "AI");
            parser_.nextTag();
        }
    }

    /**
     * SecretContainer must directly follow the status and the optional delivery method, and it
     * holds EncryptionMethod followed by Device.
     */
    private void parseSecretContainer()
            throws IOException, XmlPullParserException, VipException {
        if ((parser_.getEventType() != XmlPullParser.START_TAG) ||
            !parser_.getName().equals("SecretContainer")
        ) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }

        parser_.getAttributeValue(nameSpace_, "Version").toCharArray();
        parser_.nextTag(); // <EncryptionMethod>

        parseEncryptionMethod();
        parseDevice();

        parser_.require(XmlPullParser.END_TAG, nameSpace_, "SecretContainer");	// </SecretContainer>
        parser_.nextTag();
    }

    /**
     * Optional; when present its text must be exactly HTTPS.
     */
    private void parseDeliveryMethod() throws IOException, XmlPullParserException, VipException {
        if (
            (XmlPullParser.START_TAG == parser_.getEventType()) &&
            ("SharedSecretDeliveryMethod".equals(parser_.getName()))
        ) {
            parser_.require(XmlPullParser.START_TAG, nameSpace_, "SharedSecretDeliveryMethod");
            parser_.next();
            parser_.require(XmlPullParser.TEXT, nameSpace_, null);
            if (!parser_.getText().equals("HTTPS")) {
                throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
            }

            parser_.nextTag();
            parser_.require(XmlPullParser.END_TAG, nameSpace_, "SharedSecretDeliveryMethod");
            parser_.nextTag();
        }
    }

    /**
     * Optional; when it is absent, statusMessage_ stays null and null is what goes into the
     * exception for a nonzero status.
     */
    private void parseStatusMessage()
            throws IOException, XmlPullParserException {
        if (
                (XmlPullParser.START_TAG == parser_.getEventType()) &&
                ("StatusMessage".equals(parser_.getName()))
        ) {

            parser_.next();
            parser_.require(XmlPullParser.TEXT, null, null);
            statusMessage_ = parser_.getText();

            parser_.nextTag();
            parser_.require(XmlPullParser.END_TAG, null, "StatusMessage");
            parser_.nextTag();
        }
    }

    /**
     * Reads the root attributes before leaving the root tag. Version must be 2.0 and RequestId
     * must be 1 to 40 characters long, so a 41-character id throws. requestId_ is compared with
     * the expected id only after the whole document is parsed.
     */
    private void parseHeader()
            throws IOException, XmlPullParserException, VipException {
        this.checkVersion();
        String requestId = parser_.getAttributeValue(nameSpace_, "RequestId");

        int requestIdLen = requestId.length();
        if (
                (requestIdLen == 0) || (requestIdLen > 40)
        ) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
        }
        requestId_ = requestId;
        parser_.nextTag(); // <Status>
    }

    /**
     * These getters return an empty array or string in place of null for iv, cipher, secret id,
     * salt and auth info; getDigest and getUtcTimestamp do not, and may return null.
     */
    public byte[] getIv() {
        return (iv_ == null) ? new byte[0] : iv_;
    }

    /**
     * Takes effect only if called before parse; the value cert skips the EncryptionAlgorithm
     * element.
     */
    public void setEncryptionMethod(String encryptionMethod) {
        encryptionMethod_ = encryptionMethod;
    }

    public byte[] getDigest() {
        return digest_;
    }

    public boolean isHmacSha1() {
        return (digestBits_ == 1);
    }

    public String getEncryptionMethod() {
        return encryptionMethod_;
    }

    @Override
    public String getAuthInfo() {
        return (authInfo_ == null) ? new String() : authInfo_;
    }

    /**
     * Stores a time supplied by the caller; parsing never sets or clears it.
     */
    @Override
    public void setTime(long t) { time_ = t; }
    @Override
    public void setCipher(byte[] cipher) { cipher_ = cipher; }
    /**
     * Results from any earlier call are cleared first, so a failed parse leaves partly filled
     * fields rather than old ones. XML parser errors and other unexpected exceptions, such as
     * number-format failures, become E_NET_XML_GENERAL, while VipException and IOException pass
     * through unchanged.
     */
    @Override
    @SneakyThrows
    public void parse(Reader r, String authInfo) throws IOException, VipException {
        try {
            this.clear();
            rawAuthInfo_ = authInfo;
            // A new parser is built for each call, and the finally block drops it so the getters
            // never depend on parser state.
            parser_ = new KXmlParser();
            parser_.setInput(r);
            this.parseSharedSecretResponse();
            // The RequestId match is checked only after the document has been fully parsed, so a
            // response whose id does not match is rejected as a whole.
            if (!expectedRequestId_.equals(requestId_)) {
                throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL);
            }
        } catch (VipException e) {
            throw e;
        } catch (XmlPullParserException e) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL, e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new VipException(VipException.ErrorCode.E_NET_XML_GENERAL, e);
        } finally {
            parser_ = null;
        }
    }
    /**
     * Resets parsed results only: keyId_, expectedRequestId_, encryptionMethod_, time_ and
     * rawAuthInfo_ keep their values.
     */
    @Override
    public void clear() {
        requestId_ = null;
        statusCode_ = 0;
        statusMessage_ = null;
        salt_ = null;
        iv_ = null;
        iterationCount_ = 0;
        keyLength_ = 0;
        digits_ = 0;
        counter_ = 0;
        timeStep_ = 0;
        cipher_ = null;
        digestBits_ = 0;
        authInfo_ = null;
        digest_ = null;
        secretId_ = null;
        utcTimestamp_ = null;
    }

    @Override
    public String getKeyId() { return keyId_; }
    @Override
    public byte[] getCipher() { return (cipher_ == null) ? new byte[0] : cipher_; }
    @Override
    public String getSecretId() { return (secretId_ == null) ? new String() : secretId_; }
    @Override
    public long getTime() { return time_; }
    @Override
    public int getTimeStep() { return timeStep_; }
    @Override
    public int getIterationCount() { return iterationCount_; }
    @Override
    public int getKeyLength() { return keyLength_; }
    @Override
    public long getCounter() { return counter_; }
    @Override
    public int getDigits() { return digits_; }
    @Override
    public String getUtcTimestamp() { return utcTimestamp_; }
    @Override
    public byte[] getSalt() { return (salt_ == null) ? new byte[0] : salt_; }

    /**
     * Set once in the constructor and compared with requestId_ at the end of parse.
     */
    private String expectedRequestId_;
    /**
     * The authInfo argument of the latest parse; it decides event versus time mode and supplies
     * authInfo_ and digits_.
     */
    private String rawAuthInfo_;

    /**
     * Passed as null, so require does not check namespaces.
     */
    private final String nameSpace_ = null;
    private String requestId_;
    /**
     * Hex-decoded ReasonCode; any value other than 0 stops parsing.
     */
    private int    statusCode_;
    private String statusMessage_;
    private byte[] salt_;
    private byte[] iv_;

    private int iterationCount_;
    private int keyLength_;
    private int digits_;
    private byte[] cipher_;
    private String encryptionMethod_;
    /**
     * Holds 1 for HMAC-SHA1, 256 or 512 for the SHA-2 variants, and 0 before a Digest is parsed.
     */
    private int        digestBits_;
    private String   authInfo_;
    private byte[] digest_;
    private long      time_;
    private String    secretId_;
    private long      counter_;
    private String    utcTimestamp_;
    private int        timeStep_;
    private String keyId_;
    /**
     * Non-null only while parse is running.
     */
    private XmlPullParser parser_;
}
