/*
 * Runs the WeChat Work sign-in step of a Shibboleth IdP external-authentication flow. It is a
 * two-leg OAuth2 exchange. A request without a code sends the browser to a WeChat login page,
 * carrying this servlet's own URL as the callback. The callback request brings the code back. The
 * servlet then gets an access token, turns the code into a user id, and fetches that user's
 * details. It builds an attribute map from them and hands a subject or principal name back to the
 * IdP. The endpoint and credential fields are filled once in init from the Spring environment, and
 * every request then reads them.
 */
package cn.edu.mibevex.idp.externalauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.idp.authn.ExternalAuthentication;
import net.shibboleth.idp.authn.ExternalAuthenticationException;
import net.shibboleth.idp.authn.principal.IdPAttributePrincipal;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;

import org.jasig.cas.client.util.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.context.WebApplicationContext;

/**
 * External authentication servlet that logs users in through WeChat Work OAuth2.
 */
@WebServlet(name = "ShibWechatAuthServlet", urlPatterns = {"/Authn/External/*"})
public class ShibWechatAuthServlet extends ShibBaseAuthServlet {

    private final Logger logger = LoggerFactory.getLogger(ShibWechatAuthServlet.class);

    private static final long serialVersionUID = 1L;

    // Query parameter carrying the WeChat code on the callback. Whether it is present decides
    // which branch doGet takes. It is also passed as the artifact name when the service URL is
    // built.
    private static final String artifactParameterName = "code";

    // Name under which the callback URL is sent to the WeChat login page.
    private static final String serviceParameterName = "redirect_uri";

    // Host used to build the callback URL, so it does not depend on the incoming request's host.
    private String serverName;

    private String oauth2LoginUrl;

    // Login page used instead of oauth2LoginUrl when the browser is the WeChat Work app.
    private String oauth2LoginUrlh5;

    private String oauth2TokenUrl;

    private String oauth2ResourceUrl;

    // The corp id and the secret below are sent together on every token request.
    private String clientId;

    private String clientSecret;

    private String getUserUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            String ticket = CommonUtils.safeGetParameter(request, artifactParameterName);
            // Called on both legs, before branching, so validateWechatTicket has the key it needs
            // for returnToIdP. If this throws, the first catch shows the error page and no
            // redirect happens.
            String authenticationKey = ExternalAuthentication.startExternalAuthentication(request);

            // An empty code is treated like a missing one and restarts the login.
            if (ticket == null || ticket.isEmpty()) {
                logger.debug("ticket is not set; initiating Wechat login redirect");
                startLoginRequest(request, response);
            } else {
                validateWechatTicket(request, response, ticket, authenticationKey);
            }
        } catch (ExternalAuthenticationException e) {
            logger.warn("Error processing ShibWechat authentication request", e);
            loadErrorPage(request, response);
        } catch (Exception e) {
            logger.error("Something unexpected happened", e);
            // The error attribute is set only for unexpected exceptions, not for
            // ExternalAuthenticationException.
            request.setAttribute("authnError", "AuthenticationException");
            loadErrorPage(request, response);
        }
    }

    /**
     * Start login request.
     *
     * @param request  the request
     * @param response the response
     */
    protected void startLoginRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            // This servlet's own URL, built from serverName. WeChat redirects back here with the
            // code appended.
            String serviceUrl = constructServiceUrl(request, response);
            logger.debug("serviceUrl: {}", serviceUrl);
            String userAgent = request.getHeader("user-agent");
            logger.debug("userAgent: {}", userAgent);
            String loginUrl = constructRedirectUrl(serviceUrl, userAgent);
            logger.debug("loginUrl: {}", loginUrl);
            response.sendRedirect(loginUrl);
        } catch (IOException e) {
            // A failed redirect is only logged; no error page is loaded here.
            logger.error("Unable to redirect to Wechat from ShibMibevex");
        }
    }

    /**
     * Validate the user via Wechat server
     *
     * @param request           the request
     * @param response          the response
     * @param ticket            the Wechat ticket
     * @param authenticationKey the Shibboleth Authentication Key
     */
    private void validateWechatTicket(HttpServletRequest request, HttpServletResponse response, String ticket, String authenticationKey) {
        // Stays empty only if the user-id lookup fails, and that path returns early.
        String uid = "";
        Map<String, Object> attributes = new HashMap<String, Object>();

        // A fresh token is requested on every validation; nothing caches it.
        String token = getToken();
        // First lookup: the code is URL-encoded and exchanged for the user id.
        String getuseridurl = oauth2ResourceUrl + "?access_token=" + token + "&code=" + urlEncode(ticket);
        String getuserid = httpGetUrl(getuseridurl);
        JSONObject useridmap = JSON.parseObject(getuserid);

        logger.debug("validateWechatTicket: useridmap: {}", useridmap);
        // The user id key here is capitalised, unlike the lowercase userid in the details response
        // below.
        String userid = useridmap == null ? null : useridmap.getString("UserId");
        if (userid == null || userid.isEmpty()) {
            logger.warn("Wechat did not return a user id for the supplied code");
            // Returns without calling returnToIdP, so the IdP flow is left unfinished after the
            // error page.
            loadErrorPage(request, response);
            return;
        }
        if (userid != null) {
            uid = userid;

            // Second lookup: fetches the user's details with the same token.
            String getuserinfourl = getUserUrl + "?access_token=" + token + "&userid=" + urlEncode(uid);
            String getuserinfo = httpGetUrl(getuserinfourl);
            JSONObject userinfomap = JSON.parseObject(getuserinfo);

            logger.debug("validateWechatTicket: userinfomap: {}", userinfomap);

            // Each of name, userid and email is copied only when it is present and non-empty.
            if (userinfomap.containsKey("name") && userinfomap.getString("name").length() != 0) {
                attributes.put("name", userinfomap.getString("name"));
            }
            if (userinfomap.containsKey("userid") && userinfomap.getString("userid").length() != 0) {
                attributes.put("userid", userinfomap.getString("userid"));
            }
            if (userinfomap.containsKey("email") && userinfomap.getString("email").length() != 0) {
                attributes.put("email", userinfomap.getString("email"));
            }
            // Walks the extension attributes, an array of name/value objects, and keeps non-empty
            // values for two known names. Because it runs after the plain userid copy, a
            // mibevex_id entry replaces it. For example, userid "zs" with an attrs entry {name:
            // mibevex_id, value: 2020} ends with attributes userid "2020", while uid stays "zs".
            if (userinfomap.containsKey("extattr")) {
                JSONObject extattr = userinfomap.getJSONObject("extattr");
                if (extattr != null && extattr.containsKey("attrs")) {
                    JSONArray jsonArr = extattr.getJSONArray("attrs");

                    logger.debug(jsonArr.toJSONString());
                    for (Object obj:jsonArr){
                        JSONObject jobj=(JSONObject)obj;
                        String name=jobj.getString("name");
                        String value=jobj.getString("value");
                        if(value!=null&&value.length()!=0){
                            if(name.equals("mibevex_id")){
                                attributes.put("userid",value);
                            }
                            if(name.equals("mibevex_af")){
                                attributes.put("mibevex_af",value);
                            }
                        }


                    }
                }
            }
            logger.debug("validateWechatTicket: attributes before plugin mapping: {}", attributes);
            // The attribute-mapping hook is applied before principals are built.
            attributes = mapAttrs(attributes);
            logger.debug("validateWechatTicket: attributes after plugin mapping: {}", attributes);
        }


        logger.info("Wechat user login succeed, username: {}.", uid);

        // Attribute principals are preferred. When there are any, a Subject carries them together
        // with the username. Otherwise only the plain principal name is passed to the IdP.
        final Collection<IdPAttributePrincipal> assertionAttributes = produceIdpAttributePrincipal(attributes);

        if (!assertionAttributes.isEmpty()) {
            final Set<Principal> principals = new HashSet<>();
            principals.addAll(assertionAttributes);
            principals.add(new UsernamePrincipal(uid));

            request.setAttribute("subject", new Subject(false, principals, Collections.emptySet(), Collections.emptySet()));
        } else {
            request.setAttribute("principal_name", uid);
        }

        // Set as the string "false", not a Boolean.
        request.setAttribute("doNotCache", "false");
        // Completes the external step using the key obtained in doGet.
        returnToIdP(authenticationKey, request, response, attributes);
    }


    /**
     * Construct the service url.
     *
     * @param request  the request
     * @param response the response
     * @return the service url
     */
    protected String constructServiceUrl(final HttpServletRequest request, final HttpServletResponse response) {
        return CommonUtils.constructServiceUrl(request, response, null,
                serverName, serviceParameterName, artifactParameterName, true);
    }

    /**
     * Construct the redirect url.
     *
     * @param serviceUrl the service url
     * @param userAgent  the client's user agent, used to pick the in-app login url
     * @return the redirect url
     */
    private String constructRedirectUrl(final String serviceUrl, String userAgent) {
        // Picks the in-app login page when the user agent contains "wxwork". The match is
        // case-sensitive. A missing header falls back to the standard page.
        boolean isApp=false;
        if(userAgent==null){
            isApp=false;
        }else{
            if(userAgent.contains("wxwork")){
                isApp=true;
            }
        }
        logger.debug("isApp: {}",isApp);

        // The chosen login URL gets the callback under redirect_uri, with the renew and gateway
        // flags off. The fixed #wechat_redirect fragment is appended after the whole URL.
        return CommonUtils.constructRedirectUrl(isApp? oauth2LoginUrlh5 : oauth2LoginUrl, serviceParameterName, serviceUrl,
                false, false, null) + "#wechat_redirect";
    }

    /**
     * Get the access token from Wechat.
     */
    private String getToken() {
        // The corp id and secret are sent as query parameters to the token endpoint.
        String getTokenurl = oauth2TokenUrl + "?corpid=" + clientId + "&corpsecret=" + clientSecret;
        JSONObject result = JSON.parseObject(httpGetUrl(getTokenurl));
        // Returns null if the response has no access_token field. That null then ends up in both
        // lookup URLs.
        return result.getString("access_token");

    }
    /**
     * URL-encodes a query parameter value.
     */
    private static String urlEncode(final String value) {
        try {
            // Form-style encoding, so a space becomes "+". UTF-8 is supported by every Java
            // runtime, so the catch only wraps the checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 属性映射
     */
    private Map<String, Object> mapAttrs(Map<String, Object> attributes) {
        //TODO Update the mapping according to your needs.

        return attributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final ServletConfig config) throws ServletException {
        // The parent setup runs before the properties are read.
        super.init(config);
        // Settings come from the root Spring context that the servlet context publishes under its
        // standard attribute.
        final ApplicationContext ac = (ApplicationContext) config.getServletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        parseProperties(ac.getEnvironment());
    }

    /**
     * Reads the WeChat settings from the IdP properties.
     */
    protected void parseProperties(Environment environment) {
        logger.debug("reading properties from the idp.properties file");

        // Each getRequiredProperty throws if its key is missing, so any absent setting makes init
        // fail and the servlet does not start.
        this.serverName = environment.getRequiredProperty("shibcarsi.serverName");
        logger.debug("shibcarsi.serverName: {}", this.serverName);

        this.oauth2LoginUrl = environment.getRequiredProperty("shibcarsi.wechat.oauth2LoginUrl");
        logger.debug("shibcarsi.wechat.oauth2LoginUrl: {}", this.oauth2LoginUrl);

        this.oauth2LoginUrlh5 = environment.getRequiredProperty("shibcarsi.wechat.oauth2LoginUrlh5");
        logger.debug("shibcarsi.wechat.oauth2LoginUrlh5: {}", this.oauth2LoginUrlh5);

        this.oauth2TokenUrl = environment.getRequiredProperty("shibcarsi.wechat.oauth2TokenUrl");
        logger.debug("shibcarsi.wechat.oauth2TokenUrl: {}", this.oauth2TokenUrl);

        this.oauth2ResourceUrl = environment.getRequiredProperty("shibcarsi.wechat.oauth2ResourceUrl");
        logger.debug("shibcarsi.wechat.oauth2ResourceUrl: {}", this.oauth2ResourceUrl);

        this.getUserUrl = environment.getRequiredProperty("shibcarsi.wechat.oauth2GetUserUrl");
        logger.debug("shibcarsi.wechat.oauth2GetUserUrl: {}", this.getUserUrl);

        this.clientId = environment.getRequiredProperty("shibcarsi.wechat.oauth2clientid");
        logger.debug("shibcarsi.wechat.oauth2clientid: {}", this.clientId);

        this.clientSecret = environment.getRequiredProperty("shibcarsi.wechat.oauth2clientsecret");
        // Only a mask is logged for the secret, unlike the other settings, which are logged in
        // full.
        logger.debug("shibcarsi.wechat.oauth2clientsecret: ******");

    }

}
