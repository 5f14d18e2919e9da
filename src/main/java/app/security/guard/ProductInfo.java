/*
 * requiredSubject builds a fresh name on each call; with no product group set it has no
 * organizational unit. GuardVerifier reads it when each guard file is loaded.
 */
package app.security.guard;

/**
 * The product whose guard files are accepted: a signing certificate must name the product group
 * as an organizational unit of its subject.
 */
public class ProductInfo {
    private String productGroup;

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    DistinguishedName requiredSubject() {
        DistinguishedName name = new DistinguishedName();
        if (productGroup != null) {
            name.addOrganizationalUnit(productGroup);
        }
        return name;
    }
}
