/* Stand-in for the Shibboleth IdP's own class. */
package net.shibboleth.idp.attribute;

import java.util.Collection;

/**
 * An attribute: its id and its values.
 */
public class IdPAttribute {

    private final String id;

    private Collection<StringAttributeValue> values;

    /**
     * Creates the attribute.
     */
    public IdPAttribute(final String id) {
        this.id = id;
    }

    /**
     * Gets the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the values.
     */
    public Collection<StringAttributeValue> getValues() {
        // Null before setValues, unlike the IdP's empty collection.
        return values;
    }

    /**
     * Sets the values.
     */
    public void setValues(final Collection<StringAttributeValue> newValues) {
        values = newValues;
    }
}
