/* Stand-in for the Shibboleth IdP's own class: it plays the IdP's part, showing the outcome as plain text. */
package net.shibboleth.idp.authn;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.idp.attribute.StringAttributeValue;
import net.shibboleth.idp.authn.principal.IdPAttributePrincipal;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;

/**
 * Start and end of an external authentication.
 */
public abstract class ExternalAuthentication {

    /**
     * Returns the key of the IdP conversation that the request belongs to.
     */
    public static String startExternalAuthentication(final HttpServletRequest request)
            throws ExternalAuthenticationException {
        final String key = request.getParameter("conversation");
        if (key == null || key.isEmpty()) {
            throw new ExternalAuthenticationException("No IdP conversation in the request");
        }
        return key;
    }

    /**
     * Ends the conversation with what the servlet left on the request: the user and attributes, or the error.
     */
    public static void finishExternalAuthentication(final String key, final HttpServletRequest request,
            final HttpServletResponse response) throws ExternalAuthenticationException, IOException {
        final Subject subject = (Subject) request.getAttribute("subject");
        String outcome = "user: " + request.getAttribute("principal_name") + "\n";
        if (subject != null) {
            outcome = "user: " + subject.getPrincipals(UsernamePrincipal.class).iterator().next().getName() + "\n";
            for (IdPAttributePrincipal principal : subject.getPrincipals(IdPAttributePrincipal.class)) {
                for (StringAttributeValue value : principal.getAttribute().getValues()) {
                    outcome += principal.getName() + ": " + value.getValue() + "\n";
                }
            }
        } else if (request.getAttribute("principal_name") == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            outcome = "authnError: " + request.getAttribute("authnError") + "\n";
        }
        response.setContentType("text/plain;charset=UTF-8");
        // The IdP's class resumes its login flow here instead of writing a page.
        response.getWriter().print("conversation " + key + "\n" + outcome);
    }
}
