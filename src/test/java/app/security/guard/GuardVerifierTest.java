/*
 * Checks that GuardVerifier accepts a file only when a signed guard file lists its SHA-1 and the
 * signature chains to the loaded root under the configured product group. Each test builds
 * certificates and a detached PKCS#7 signature at runtime with the helpers below. setUp trusts a
 * fresh self-signed root, sets the product group and writes the content file. Every test then
 * calls loadGuardSigPair, which authenticates the pair, before verifyFile checks content against
 * the listed checksums.
 */
package app.security.guard;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;

@RunWith(RobolectricTestRunner.class)
public class GuardVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same identifier goes into the TBS part and the outer certificate sequence, as X.509
     * requires both to match for the parser to accept the DER.
     */
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    /**
     * Static so the two 2048-bit RSA pairs are generated once in setUp and reused by every test
     * instance. rootKeys signs the root and the product signer, and signerKeys signs the guard
     * files.
     */
    private static KeyPair rootKeys;
    private static KeyPair signerKeys;
    private X509Certificate root;
    private GuardVerifier verifier;
    private File content;

    /**
     * Key identifier per the RFC 5280 method: SHA-1 over the subjectPublicKey bit string only,
     * without the algorithm wrapper. certificate uses it for both the subject and the authority
     * key identifier, so a chain links by key.
     */
    private static byte[] keyId(PublicKey key) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(
                SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
    }

    /**
     * Issues an X.509 v3 certificate for key, signed with issuerKeys' private key. Passing the
     * subject's own pair makes it self-signed. The raw DER is parsed back through
     * CertificateFactory, so any encoding error fails here rather than inside the verifier.
     */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, KeyPair issuerKeys, long serial)
            throws Exception {
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(serial));
        g.setIssuer(new X500Name(issuer));
        g.setSubject(new X500Name(subject));
        // 86400000 ms is one day, so validity runs from one day before to one day after creation
        // and covers the whole test run.
        g.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        g.setSignature(SHA256_RSA);
        ExtensionsGenerator ext = new ExtensionsGenerator();
        ext.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(key)));
        // The authority identifier comes from issuerKeys, not from the issuer name, so a
        // certificate naming the root but signed by another key points at that other key.
        ext.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId(issuerKeys.getPublic())));
        g.setExtensions(ext.generate());
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(issuerKeys.getPrivate());
        s.update(tbs.getEncoded());
        // A Certificate is the SEQUENCE of the signed TBS bytes, the algorithm and the signature
        // as a BIT STRING, in that order.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, SHA256_RSA, new DERBitString(s.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Writes the guard file and its detached PKCS#7 signature made with the signer's key. */
    private String[] signedGuard(String guardText, X509Certificate signer, PrivateKey key) throws Exception {
        File guard = tmp.newFile("content.grd");
        // ISO-8859-1 maps each char to one byte, so the bytes on disk are exactly the guard text.
        Files.write(guard.toPath(), guardText.getBytes(StandardCharsets.ISO_8859_1));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        // Signs the bytes read back from disk, so the signature covers exactly what
        // loadGuardSigPair will read.
        s.update(Files.readAllBytes(guard.toPath()));
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        // The signer is identified by the certificate's issuer and serial. Signed attributes are
        // null, so the RSA signature is made directly over the guard file bytes.
        SignerInfo info = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(
                X500Name.getInstance(signer.getIssuerX500Principal().getEncoded()), signer.getSerialNumber())),
                sha256, (ASN1Set) null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
                new DEROctetString(s.sign()), (ASN1Set) null);
        // The encapsulated content is empty, which makes the signature detached. Only the signer
        // certificate is embedded, so the verifier must supply the root itself. The CRL set is
        // null.
        SignedData data = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(Certificate.getInstance(signer.getEncoded())), null, new DERSet(info));
        File sig = tmp.newFile("content.sig");
        Files.write(sig.toPath(), new ContentInfo(CMSObjectIdentifiers.signedData, data).getEncoded());
        // Order matters: element 0 is the guard path and element 1 the signature path, as
        // loadGuardSigPair takes them.
        return new String[] {guard.getPath(), sig.getPath()};
    }

    private static String sha1(byte[] data) throws Exception {
        // BigInteger drops leading zero bytes, so %040x pads back to the full 40 hex digits. A
        // digest starting 0x0a would otherwise print as 39 digits beginning with "a".
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    @Before
    public void setUp() throws Exception {
        // Key pairs are made only on the first run. Certificates and the verifier are rebuilt for
        // every test.
        if (rootKeys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            rootKeys = gen.generateKeyPair();
            signerKeys = gen.generateKeyPair();
        }
        root = certificate("CN=Test Root", rootKeys.getPublic(), "CN=Test Root", rootKeys, 1);
        verifier = new GuardVerifier();
        verifier.loadRootCertificate(root.getEncoded());
        ProductInfo info = new ProductInfo();
        // Must equal the OU of productSigner's subject. The test with a different OU relies on
        // this value.
        info.setProductGroup("Product Group - LiveUpdate");
        verifier.setProductInfo(info);
        content = tmp.newFile("defs.zip");
        // "definitions v2" is the content whose SHA-1 guardText lists as current.
        Files.write(content.toPath(), "definitions v2".getBytes(StandardCharsets.UTF_8));
    }

    private String guardText() throws Exception {
        // One CRLF-terminated section for defs.zip: SHA1 lists the current content and
        // SHA1_EXPIRED the hash of the older "definitions v1".
        return "[File-defs.zip]\r\nSHA1=" + sha1("definitions v2".getBytes(StandardCharsets.UTF_8))
                + "\r\nSHA1_EXPIRED=" + sha1("definitions v1".getBytes(StandardCharsets.UTF_8)) + "\r\n";
    }

    private X509Certificate productSigner() throws Exception {
        // Serial 2 keeps it distinct from the root's serial 1 under the same issuer name.
        return certificate("CN=Signer,OU=Product Group - LiveUpdate,O=Test", signerKeys.getPublic(), "CN=Test Root", rootKeys, 2);
    }

    @Test
    public void signedGuardFileVouchesForTheListedChecksumOnly() throws Exception {
        String[] pair = signedGuard(guardText(), productSigner(), signerKeys.getPrivate());
        verifier.loadGuardSigPair(pair[0], pair[1]);

        verifier.verifyFile(content.getPath());
        // Rewriting the file after it passed shows that approval is by the listed hash and not
        // remembered per path.
        Files.write(content.toPath(), "definitions v3".getBytes(StandardCharsets.UTF_8));
        assertThrows(ChecksumMismatchException.class, () -> verifier.verifyFile(content.getPath()));
    }

    @Test
    public void fileMatchingTheExpiredChecksumIsRefusedAsExpired() throws Exception {
        String[] pair = signedGuard(guardText(), productSigner(), signerKeys.getPrivate());
        verifier.loadGuardSigPair(pair[0], pair[1]);
        Files.write(content.toPath(), "definitions v1".getBytes(StandardCharsets.UTF_8));

        assertThrows(ExpiredChecksumException.class, () -> verifier.verifyFile(content.getPath()));
    }

    @Test
    public void guardFileChangedAfterSigningFailsAuthentication() throws Exception {
        String[] pair = signedGuard(guardText(), productSigner(), signerKeys.getPrivate());
        // The extra section is appended after signing, so the signed bytes no longer match the
        // file and loading the pair must fail.
        Files.write(new File(pair[0]).toPath(), ("[File-evil.zip]\r\nSHA1=" + sha1(new byte[0]) + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1), java.nio.file.StandardOpenOption.APPEND);

        assertThrows(AuthenticationException.class, () -> verifier.loadGuardSigPair(pair[0], pair[1]));
    }

    @Test
    public void signerOutsideTheProductGroupFailsAuthentication() throws Exception {
        X509Certificate other = certificate("CN=Signer,OU=Another Group,O=Test", signerKeys.getPublic(), "CN=Test Root", rootKeys, 3);
        String[] pair = signedGuard(guardText(), other, signerKeys.getPrivate());

        assertThrows(AuthenticationException.class, () -> verifier.loadGuardSigPair(pair[0], pair[1]));
    }

    @Test
    public void signerIssuedByAnotherRootFailsAuthentication() throws Exception {
        // The issuer name matches the trusted root, but the certificate is signed with signerKeys,
        // so only a check of the root's signature can reject it.
        X509Certificate forged = certificate("CN=Signer,OU=Product Group - LiveUpdate,O=Test", signerKeys.getPublic(),
                "CN=Test Root", signerKeys, 4);
        String[] pair = signedGuard(guardText(), forged, signerKeys.getPrivate());

        assertThrows(AuthenticationException.class, () -> verifier.loadGuardSigPair(pair[0], pair[1]));
    }
}
