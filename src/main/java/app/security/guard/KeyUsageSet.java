/*
 * Holds the nine key-usage flags of an X.509 certificate's key usage extension and compares two
 * such sets. A set stays unrestricted until setUsage is called or the extension is decoded by
 * load; in matches an unrestricted argument matches anything, otherwise criticality and every flag
 * must agree.
 */
package app.security.guard;

import java.io.IOException;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.x509.KeyUsage;

public class KeyUsageSet {
    private boolean unrestricted = true;
    private boolean critical = false;
    private boolean[] usages = new boolean[9];

    public KeyUsageSet() {
    }

    public KeyUsageSet(X509Certificate cert) {
        load(cert);
    }

    public void reset() {
        unrestricted = true;
        critical = false;

        for (int i = 0; i <= 8; i++) {
            usages[i] = false;
        }
    }

    @SneakyThrows
    public void setUsage(int usageType, boolean val) {

        // Only indexes 0 to 8 exist; any accepted call, even with false, marks the set restricted.
        if (usageType >= 9) {
            throw new Sha1FormatException("GfsKeyUsage::set(int, boolean)", "Unsupported key usage type");
        }
        usages[usageType] = val;
        unrestricted = false;
    }

    public boolean matches(KeyUsageSet rKeyUsageSet) {

        // Order matters: an unrestricted argument matches even an unrestricted this, while a
        // restricted argument never matches an unrestricted this.
        if (true == rKeyUsageSet.isUnrestricted()) {
            return true;
        } else if (true == this.isUnrestricted()) {
            return false;
        }

        if (critical != rKeyUsageSet.critical) {
            return false;
        }

        for (int i = 0; i < usages.length; ++i) {
            if (usages[i] != rKeyUsageSet.usages[i]) {
                return false;
            }
        }
        return true;
    }

    public void copyFrom(KeyUsageSet rKeyUsage) {

        if (this != rKeyUsage) {
            reset();

            unrestricted = rKeyUsage.unrestricted;
            critical = rKeyUsage.critical;

            System.arraycopy(rKeyUsage.usages, 0, usages, 0, usages.length);
        }
    }
    
    public boolean isUnrestricted() {
        return unrestricted;
    }
    
    @SneakyThrows
    private void load(X509Certificate cert) {
        ASN1Primitive derObj = null;

        //
        // Key usage extension
        //
        byte[] usageArray = cert.getExtensionValue("2.5.29.15");

        if (usageArray != null) {
            // reset runs only when the extension is present; if it is absent or KeyUsage decodes
            // to null, the set stays unrestricted.
            reset();

            try {
                ASN1Primitive octets = ASN1Primitive.fromByteArray(usageArray);
                // getExtensionValue returns the DER OCTET STRING wrapper, so its contents are
                // parsed again to reach the inner bit string.
                derObj = ASN1Primitive.fromByteArray(((ASN1OctetString) octets).getOctets());

                KeyUsage keyUsage = KeyUsage.getInstance(derObj);  // Usage flags

                if (keyUsage == null) {
                    return;
                }

                DERBitString bitString = (DERBitString) keyUsage.toASN1Primitive();
                int intValues = bitString.intValue();

                if (cert.getCriticalExtensionOIDs().contains("2.5.29.15")) {
                    critical = true;
                }

                // Flags 0 to 7 come from the low byte of the bit-string integer and flag 8 from
                // bit 0x8000; for example 0x81 sets only usages[0] and usages[7].
                usages[0] = (intValues & 0x01) != 0;
                usages[1] = (intValues & 0x02) != 0;
                usages[2] = (intValues & 0x04) != 0;
                usages[3] = (intValues & 0x08) != 0;
                usages[4] = (intValues & 0x10) != 0;
                usages[5] = (intValues & 0x20) != 0;
                usages[6] = (intValues & 0x40) != 0;
                usages[7] = (intValues & 0x80) != 0;
                usages[8] = (intValues & 0x8000) != 0;

                unrestricted = false;
            } catch (IOException ioe) {
                // SneakyThrows lets this checked exception leave load and the constructor without
                // a throws clause.
                throw new LoadException("GfsKeyUsage::load()", "", CryptoUtil.describe(ioe));
            }
        }
        return;
    }
}
