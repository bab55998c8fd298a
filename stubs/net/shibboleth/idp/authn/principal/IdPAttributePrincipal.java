/* Stand-in for the Shibboleth IdP's own class. */
package net.shibboleth.idp.authn.principal;

import java.security.Principal;

import net.shibboleth.idp.attribute.IdPAttribute;

/**
 * An attribute of the user who logged in.
 */
public class IdPAttributePrincipal implements Principal {

    private final IdPAttribute attribute;

    /**
     * Creates the principal.
     */
    public IdPAttributePrincipal(final IdPAttribute attribute) {
        this.attribute = attribute;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return attribute.getId();
    }

    /**
     * Gets the attribute.
     */
    public IdPAttribute getAttribute() {
        return attribute;
    }
}
