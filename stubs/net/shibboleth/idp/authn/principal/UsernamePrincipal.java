/* Stand-in for the Shibboleth IdP's own class. */
package net.shibboleth.idp.authn.principal;

import java.security.Principal;

/**
 * The name of the user who logged in.
 */
public class UsernamePrincipal implements Principal {

    private final String name;

    /**
     * Creates the principal.
     */
    public UsernamePrincipal(final String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }
}
