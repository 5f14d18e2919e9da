package app.security.guard;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Key identifier taken from a certificate's authority or subject
 * key identifier extension.
 */
public class KeyIdentifier {
    /**
     * Stays empty until a certificate extension is loaded or setExplicit is called.
     */
    private boolean empty = true;    
    private boolean critical = false;
    private boolean explicit = false;
    private byte[] keyId = null;

    public KeyIdentifier() {
    }

    /**
     * End-entity certificates take the authority key identifier. All others take the subject key
     * identifier.
     */
    public KeyIdentifier(X509Certificate cert, boolean isEeCert) {
        load(cert, isEeCert);
    }

    public void reset() {
        empty = true;    
        critical = false;
        explicit = false;
        keyId = null;
    }
    
    /**
     * keyId is copied into a new array so the two objects never share bytes. The self guard stops
     * reset() from wiping the source.
     */
    public void copyFrom(KeyIdentifier rKeyId) {
        if (this != rKeyId) {
            reset();
            
            empty = rKeyId.empty;
            critical = rKeyId.critical;
            explicit = rKeyId.explicit;
            
            if (null != rKeyId.keyId) {
                keyId = new byte[rKeyId.keyId.length];
                System.arraycopy(rKeyId.keyId,0, keyId,0, keyId.length);
            }
        }
    }
    
    /**
     * Marks the identifier non-empty even though it may hold no key id.
     */
    public void setExplicit(boolean val) {
        explicit = val;
        empty = false;
    }
    
    /**
     * Checks whether this identifier matches rKeyId.
     * An empty rKeyId always matches; an empty identifier never matches
     * a non-empty rKeyId. If neither identifier is explicit, both key ids
     * must be present and equal. If only one is explicit, the key id of the
     * other one must equal the SHA-1 hash of the public key data. If both
     * are explicit, they match.
     * 
     * @param rKeyId        - Key ID expected for example the id of a certificate's 
     *                        parent but can be any key identifier.
     * @param pPublicKey    - Public key of issuer or certificate authority.                      
     * @return  true        - if there is no evidence to dispute a match.
     *          false        - otherwise.
     */
    public boolean matches(KeyIdentifier rKeyId, PublicKey pPublicKey) {
        if (rKeyId.isEmpty()) {
            return true;
        }
        if (isEmpty()) {
            return false;
        }
        
        boolean isKeyIdMatch = true;
        if (!explicit && !rKeyId.explicit) {
            // The lengths must be equal before the compare, which reads keyId.length bytes from
            // both arrays.
            isKeyIdMatch = (null != keyId && null != rKeyId.keyId) && keyId.length == rKeyId.keyId.length;
            if (isKeyIdMatch) {
                isKeyIdMatch = 0 == CryptoUtil.compare(keyId, rKeyId.keyId, keyId.length);
            }
        } else if ((!explicit || !rKeyId.explicit)) {            
            // The side that is not explicit supplies the key id. It has to equal the SHA-1 of the
            // public key.
            byte [] expectedKeyId = (!explicit ? keyId : rKeyId.keyId);            
            Sha1Digest pubKeyDigest = computeKeyHash(pPublicKey);
            // A SHA-1 value is 20 bytes, so a key id of any other length cannot match.
            isKeyIdMatch = (expectedKeyId.length == 20);
            Sha1Digest expectedKeyIdHash = new Sha1Digest(expectedKeyId); 
            
            if (isKeyIdMatch) {
                isKeyIdMatch = pubKeyDigest.matches(expectedKeyIdHash);
            }
        }
         
        return isKeyIdMatch;
    }
    
    public boolean isEmpty() {
        return empty;
    }
    
    /**
     * SneakyThrows lets LoadException escape even though it is not declared.
     */
    @SneakyThrows
    private Sha1Digest computeKeyHash(PublicKey pPublicKey) {
        //
        // 160 bit SHA-1 hash of the public key bit string.
        //
            try {
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(pPublicKey.getEncoded()));
                if (null == spki) {
                    throw new LoadException("GfsKeyIdentifier::calGfsSha1OfKey(PublicKey)", "", "Cannot decode public key data.");
                }
                // Only the key bits from SubjectPublicKeyInfo are hashed, not the algorithm
                // identifier.
                byte pPublicKeyData[] = spki.getPublicKeyData().getBytes();
                
                Sha1Digest shaDigest = new Sha1Digest();
                shaDigest.compute(pPublicKeyData);                
                return shaDigest;
                
            } catch  (IOException e) {
                throw new LoadException("GfsKeyIdentifier::calGfsSha1OfKey(PublicKey)", "", CryptoUtil.describe(e));
            }
    }
    
    @SneakyThrows
    private void load(X509Certificate pCert, boolean isEeCert) {
        byte[] myKeyId;

        byte[] authKeyId;
        String extensionOid;
         
        //  Authority or Subject Key Identifier extension if present
        if (isEeCert) {
            extensionOid = "2.5.29.35"; 
        } else { 
            extensionOid = "2.5.29.14";
        }
        
        authKeyId = pCert.getExtensionValue(extensionOid);
        if (null != authKeyId) {
            reset();

            if (null != authKeyId) {
                // 
                // Cast Outer ASN1 Primitive octet string wrapper
                //
                ASN1Primitive innerWrap = null;
                try {

                    innerWrap = ASN1Primitive.fromByteArray(((ASN1OctetString) 
                            ASN1Primitive.fromByteArray(authKeyId)).getOctets()); 

                    authKeyId = (isEeCert)
                            ? AuthorityKeyIdentifier.getInstance(innerWrap).getKeyIdentifier()
                            : SubjectKeyIdentifier.getInstance(innerWrap).getKeyIdentifier();

                } catch (IOException e) {
                    throw new LoadException("GfsKeyIdentifier::load(X509Certificate, boolean)", "", CryptoUtil.describe(e));
                }
            }
        }
        
        // Fail gracefully
        if (authKeyId == null) {
            return;
        }
        

        // The key id is kept in a private copy, independent of the parsed extension.
        myKeyId = new byte[authKeyId.length];
        System.arraycopy(authKeyId, 0, myKeyId, 0, authKeyId.length);
 
        critical = (pCert.getCriticalExtensionOIDs().contains(extensionOid));
        keyId = myKeyId;
        empty = false;
        
        return;
    }
    
}
