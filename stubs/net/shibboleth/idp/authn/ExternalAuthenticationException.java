/* Stand-in for the Shibboleth IdP's own class. */
package net.shibboleth.idp.authn;

/**
 * Thrown when an external authentication cannot go on.
 */
public class ExternalAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public ExternalAuthenticationException(final String message) {
        super(message);
    }
}
