/*
 * Builds an X.500 distinguished name by appending common-name, organization and
 * organizational-unit RDNs one at a time, and compares names by their flattened attribute
 * type=value pairs. The single X500Name field is rebuilt on each change, with clear() run first,
 * and a null field stands for an empty name.
 */
package app.security.guard;

import java.util.HashSet;
import java.util.Set;

import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;

public class DistinguishedName {
    /**
     * While null, asString yields an empty string and attributeSet yields an empty set.
     */
    private X500Name name = null;
  
    /**
     * Copies the current RDNs into an array one slot longer and puts rdn last, so later additions
     * follow earlier ones in order; the first call starts from a one-element array.
     */
    private void appendRdn(RDN rdn) {
        RDN[] rdnArray = null;
        RDN[] newArray = null;

        if (name != null) {
            rdnArray = name.getRDNs();
            newArray = new RDN[rdnArray.length + 1];
            for (int i = 0; i != rdnArray.length; i++) {
                newArray[i] = rdnArray[i];
            }
        } else {
            newArray = new RDN[1];
        }
        newArray[newArray.length - 1] = rdn;
        clear();
        name = new X500Name(BCStyle.INSTANCE, newArray);
    }
    
    private void setName(X500Name aName) {
        clear();
        if (aName != null) {
            name = new X500Name(BCStyle.INSTANCE, aName);
        }
    }
    
    public void clear() {
        name = null;
    }

    public void addCommonName(String aName) {
        appendRdn(new RDN(BCStyle.CN, BCStyle.INSTANCE.stringToValue(BCStyle.CN, aName)));
    }

    /**  True if this name contains every attribute of rName
    */
    public boolean includes(DistinguishedName rName) {
        // Set containment ignores RDN order, grouping and duplicates, so a name holding CN and O
        // includes one holding only that O; an empty or unset rName is always included.
        if (attributeSet(name).containsAll(attributeSet(rName.name))) 
            return true;
        else
            return false;
    }

    public String asString() {
        if (name == null)
            return "";
        else            
            return name.toString();
    }
    
    public void copyFrom(DistinguishedName rName) {
        // The self check is needed because clear() would null the shared field before setName
        // reads it, leaving the name empty.
        if (this != rName) {
            clear();
            setName(rName.name);
        }
    }

    public DistinguishedName() {
        name = null;
    }

    public DistinguishedName(X500Name name) {
        setName(name);
    }
    
    public void addOrganization(String aName) {
        appendRdn(new RDN(BCStyle.O, BCStyle.INSTANCE.stringToValue(BCStyle.O, aName)));
    }

    public void addOrganizationalUnit(String aName) {
        appendRdn(new RDN(BCStyle.OU, BCStyle.INSTANCE.stringToValue(BCStyle.OU, aName)));
    }
    
    private Set<String> attributeSet(X500Name name) {
        Set<String> set = new HashSet<String>();

        if (name != null) {
            RDN[] rdns = name.getRDNs();
            
            for(int i=0; i< rdns.length; i++) {
                AttributeTypeAndValue[] avaArray;
                avaArray = rdns[i].getTypesAndValues();
                
                for (int j=0; j<avaArray.length; j++) {
                    set.add(avaArray[j].getType() + "=" + avaArray[j].getValue());
                }
            }
        }
        return set;
    }
}
