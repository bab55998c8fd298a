package cn.edu.mibevex.idp.externalauth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.idp.attribute.IdPAttribute;
import net.shibboleth.idp.attribute.StringAttributeValue;
import net.shibboleth.idp.authn.ExternalAuthentication;
import net.shibboleth.idp.authn.ExternalAuthenticationException;
import net.shibboleth.idp.authn.principal.IdPAttributePrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the external authentication servlets: the error page, HTTP calls and the hand-back to the IdP.
 */
public abstract class ShibBaseAuthServlet extends HttpServlet {

    private final Logger logger = LoggerFactory.getLogger(ShibBaseAuthServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Ends the request on the error page.
     */
    protected void loadErrorPage(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // sendError commits the response; on one already committed it throws
            // IllegalStateException, which this catch does not take.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Authentication failed");
        } catch (IOException e) {
            logger.error("Unable to send the error page", e);
        }
    }

    /**
     * Gets a url and returns its body, or null when that fails.
     */
    protected String httpGetUrl(final String url) {
        // A status of 400 or more makes openStream throw, so an error answer also gives null, the
        // same as a network failure.
        try (InputStream in = new URL(url).openStream()) {
            // The body is read as UTF-8 whatever charset the server names.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("HTTP GET failed", e);
            return null;
        }
    }

    /**
     * Turns each attribute into an IdP attribute principal holding its value as a string.
     */
    protected Collection<IdPAttributePrincipal> produceIdpAttributePrincipal(final Map<String, Object> attributes) {
        final Collection<IdPAttributePrincipal> principals = new ArrayList<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            final IdPAttribute attribute = new IdPAttribute(entry.getKey());
            // Each attribute gets exactly one value: String.valueOf turns a null into the text
            // "null" and a number such as 42 into "42".
            attribute.setValues(Collections.singletonList(new StringAttributeValue(String.valueOf(entry.getValue()))));
            principals.add(new IdPAttributePrincipal(attribute));
        }
        return principals;
    }

    /**
     * Hands the request back to the IdP.
     */
    protected void returnToIdP(final String authenticationKey, final HttpServletRequest request,
            final HttpServletResponse response, final Map<String, Object> attributes) {
        try {
            logger.debug("returning to the IdP with attributes: {}", attributes);
            // The IdP takes the user from the request attributes, so they must be set before this
            // call; the map is only logged.
            ExternalAuthentication.finishExternalAuthentication(authenticationKey, request, response);
        } catch (ExternalAuthenticationException | IOException e) {
            logger.error("Unable to return to the IdP", e);
            loadErrorPage(request, response);
        }
    }
}
