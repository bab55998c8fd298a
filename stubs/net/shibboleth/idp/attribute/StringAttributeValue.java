/* Stand-in for the Shibboleth IdP's own class. */
package net.shibboleth.idp.attribute;

/**
 * A string value of an attribute.
 */
public class StringAttributeValue {

    private final String value;

    /**
     * Creates the value.
     */
    public StringAttributeValue(final String value) {
        this.value = value;
    }

    /**
     * Gets the value.
     */
    public String getValue() {
        return value;
    }
}
