/*
 * Authenticates signed guard files against one root certificate and then checks downloaded files
 * against the SHA-1 listings they hold. The constructor prepares an X.509 factory and self-tests
 * SHA-1. loadRootCertificate must come first, and setProductInfo before any loadGuardSigPair,
 * since the product group is checked when each pair loads. Each accepted guard path joins
 * guardFiles, which verifyFile searches in load order. Loading a new root or calling reset empties
 * that list, so pairs must then be loaded again.
 */
package app.security.guard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.x500.X500Name;

/**
 * Checks downloaded files against guard files. A guard file (.grd) is an ini file listing
 * "[File-name] SHA1=..." (and optionally SHA1_EXPIRED=...). Its .sig file is a detached PKCS#7
 * signature (without signed attributes) whose certificates chain the signer to the loaded root
 * certificate; the signer's subject must name the product group.
 */
public class GuardVerifier {
    private final CertificateFactory certificateFactory;
    /**
     * Null until a root is accepted; loadGuardSigPair refuses to run while it is null.
     */
    private X509Certificate root;
    private ProductInfo productInfo = new ProductInfo();
    private final List<String> guardFiles = new ArrayList<String>();

    public GuardVerifier() throws LoadException, Sha1FormatException {
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new LoadException("GuardVerifier()", "X.509", CryptoUtil.describe(e));
        }
        // Known-answer test of the digest the guard files rely on.
        Sha1Digest known = new Sha1Digest();
        known.parse("a9993e364706816aba3e25717850c26c9cd0d89d");
        Sha1Digest computed = new Sha1Digest();
        computed.compute("abc".getBytes(StandardCharsets.US_ASCII));
        // The constructor throws unless SHA-1 of "abc" equals the parsed hex, so a broken digest
        // stops the verifier from being built.
        if (!computed.matches(known)) {
            throw new LoadException("GuardVerifier()", "SHA-1", "self-test failed");
        }
    }

    /**
     * Loads the trusted root. An expired or not yet valid certificate is refused with a
     * CertificateException, one that is not self-signed with an AuthenticationException.
     */
    public void loadRootCertificate(byte[] der)
            throws AuthenticationException, CertificateException, NoSuchProviderException {
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(der));
        cert.checkValidity();
        try {
            cert.verify(cert.getPublicKey());
        } catch (NoSuchProviderException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException("Root certificate is not self-signed: " + CryptoUtil.describe(e), e);
        }
        // Set only after every check, so a refused certificate leaves the previous root in place;
        // clearing guardFiles drops pairs authenticated under the old root.
        root = cert;
        guardFiles.clear();
    }

    public void setProductInfo(ProductInfo info) {
        productInfo = info;
    }

    /** Authenticates a guard file with its signature file; on success its listings are used by verifyFile. */
    public void loadGuardSigPair(String guardPath, String sigPath) throws AuthenticationException {
        if (root == null) {
            throw new AuthenticationException("No root certificate loaded");
        }
        try {
            // The whole guard file is read; these exact bytes are what the detached signature
            // covers.
            byte[] guard = Files.readAllBytes(new File(guardPath).toPath());
            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Primitive.fromByteArray(Files.readAllBytes(new File(sigPath).toPath()))).getContent());

            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            // A signature without embedded certificates leaves the list empty, so findSigner later
            // fails with "signer certificate missing".
            if (signedData.getCertificates() != null) {
                for (ASN1Encodable c : signedData.getCertificates().toArray()) {
                    certs.add((X509Certificate) certificateFactory.generateCertificate(
                            new ByteArrayInputStream(c.toASN1Primitive().getEncoded())));
                }
            }
            if (signedData.getSignerInfos().size() != 1) {
                throw new AuthenticationException(sigPath + ": expected one signer");
            }
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            // Only without signed attributes does the signature cover the content bytes directly,
            // which is what signature.update(guard) below relies on.
            if (signerInfo.getAuthenticatedAttributes() != null) {
                throw new AuthenticationException(sigPath + ": signed attributes are not supported");
            }
            X509Certificate signer = findSigner(certs, IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()));
            if (signer == null) {
                throw new AuthenticationException(sigPath + ": signer certificate missing");
            }

            // The JCA name of the digest comes from the provider that knows the OID, with hyphens
            // removed: "SHA-256" becomes "SHA256".
            String digestOid = signerInfo.getDigestAlgorithm().getAlgorithm().getId();
            String digest = MessageDigest.getInstance(digestOid).getProvider()
                    .getService("MessageDigest", digestOid).getAlgorithm().replace("-", "");
            String keyAlgorithm = signer.getPublicKey().getAlgorithm();
            // Builds a JCA signature name such as "SHA256withRSA"; an "EC" key becomes
            // "SHA256withECDSA", the name JCA uses for EC signatures.
            Signature signature = Signature.getInstance(digest + "with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));
            signature.initVerify(signer.getPublicKey());
            signature.update(guard);
            if (!signature.verify(signerInfo.getEncryptedDigest().getOctets())) {
                throw new AuthenticationException(guardPath + ": signature does not match");
            }

            KeyUsageSet signingUsage = new KeyUsageSet();
            signingUsage.setUsage(7, true); // digitalSignature
            if (!signingUsage.matches(new KeyUsageSet(signer))) {
                throw new AuthenticationException(sigPath + ": signer key usage not allowed");
            }
            DistinguishedName subject = new DistinguishedName(X500Name.getInstance(signer.getSubjectX500Principal().getEncoded()));
            if (!subject.includes(productInfo.requiredSubject())) {
                throw new AuthenticationException(sigPath + ": signer " + subject.asString() + " is not of the product group");
            }
            // The chain is checked last, so a file failing any earlier check never reaches it.
            checkChain(signer, certs);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new AuthenticationException(sigPath + ": " + CryptoUtil.describe(e), e);
        }
        guardFiles.add(guardPath);
    }

    private static X509Certificate findSigner(List<X509Certificate> certs, IssuerAndSerialNumber id) {
        BigInteger serial = id.getSerialNumber().getValue();
        for (X509Certificate cert : certs) {
            // Both serial and issuer name must match, since serial numbers are only unique per
            // issuer.
            if (cert.getSerialNumber().equals(serial)
                    && X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(id.getName())) {
                return cert;
            }
        }
        return null;
    }

    /** Walks issuer links from the signer up to the root; every certificate must be valid and signed by the next. */
    private void checkChain(X509Certificate cert, List<X509Certificate> certs)
            throws GeneralSecurityException, AuthenticationException {
        // Bounds the walk to one more step than there are embedded certificates, so issuer names
        // that form a cycle end in the exception below; with two certificates at most three steps
        // run.
        for (int depth = 0; depth <= certs.size(); depth++) {
            cert.checkValidity();
            X509Certificate issuer = null;
            // The root is chosen whenever the issuer name matches its subject, even if an embedded
            // certificate has the same name.
            if (cert.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
                issuer = root;
            } else {
                for (X509Certificate c : certs) {
                    // Only CA certificates count, as getBasicConstraints is -1 otherwise; if
                    // several match, the last one wins.
                    if (c.getBasicConstraints() >= 0 && c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                        issuer = c;
                    }
                }
            }
            // KeyIdentifier.matches must also accept the pair, otherwise the issuer counts as not
            // found.
            if (issuer == null || !new KeyIdentifier(cert, true).matches(new KeyIdentifier(issuer, false), issuer.getPublicKey())) {
                throw new AuthenticationException(cert.getSubjectX500Principal() + ": issuer not found");
            }
            cert.verify(issuer.getPublicKey());
            // The root's own validity was checked only by loadRootCertificate, so the walk stops
            // here without rechecking it.
            if (issuer == root) {
                return;
            }
            cert = issuer;
        }
        throw new AuthenticationException("certificate chain does not reach the root");
    }

    /**
     * Checks a file against the authenticated guard file that lists it.
     */
    public void verifyFile(String path)
            throws ChecksumMismatchException, ExpiredChecksumException, GuardFileException, LoadException {
        if (guardFiles.isEmpty()) {
            throw new LoadException("GuardVerifier::verifyFile(String)", path, "no authenticated guard file");
        }
        GuardedFile file = new GuardedFile(path);
        for (String guard : guardFiles) {
            IniFileReader reader = new IniFileReader(guard);
            // Looks for the SHA1 key in section "File-" plus the file name; the first guard in
            // load order that lists the file decides, and later ones are not consulted.
            if (reader.readIniValue("File-" + file.getFileName(), "SHA1") != null) {
                new GuardedFileVerifier(guard).verify(file);
                return;
            }
        }
        throw new ChecksumMismatchException(path + ": not listed in any guard file");
    }

    /** Forgets the loaded guard files; the root and product stay. */
    public void reset() {
        guardFiles.clear();
    }
}
