package cn.edu.mibevex.idp.externalauth;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.IdpHost;

/**
 * The servlet's jobs, as a browser meets them through the stand-in IdP and WeChat Work.
 */
public class ShibWechatAuthServletTest {

    /**
     * Port 18080 has to match shibcarsi.serverName in stubs/idp.properties, since the host listens
     * on that port.
     */
    private static final String LOGIN = "http://localhost:18080/idp/Authn/External?conversation=e1s1";

    private static Server host;

    /**
     * Starts the stand-in IdP, whose redirects are read, not followed.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        // This setting is JVM-wide; it lets the tests read each redirect's Location instead of
        // landing on the target.
        HttpURLConnection.setFollowRedirects(false);
        host = IdpHost.start("stubs/idp.properties");
    }

    /**
     * Stops the stand-in IdP.
     */
    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Opens a url.
     */
    private static HttpURLConnection get(final String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Logs in at WeChat Work as the user and returns the url, with the code, it sends the browser back to.
     */
    private static String returnUrlFor(final String userid) throws IOException {
        // #wechat_redirect is a fragment, so userid is appended only after it is cut off;
        // otherwise it would not reach the query.
        final String loginPage = get(LOGIN).getHeaderField("Location").replace("#wechat_redirect", "");
        return get(loginPage + "&userid=" + userid).getHeaderField("Location");
    }

    /**
     * The lines of the IdP stand-in's outcome page.
     */
    private static Set<String> outcome(final String url) throws IOException {
        try (Scanner page = new Scanner(get(url).getInputStream(), "UTF-8")) {
            // \A makes the whole body one token, and a Set ignores the order of the lines.
            return Set.of(page.useDelimiter("\\A").next().split("\n"));
        }
    }

    /**
     * A browser goes to the QR login, WeChat Work's own browser to the in-app login; the code is not sent back.
     */
    @Test
    public void redirectsToTheQrOrInAppLogin() throws IOException {
        // An empty code still gets a login redirect, and its redirect_uri drops the code: it is
        // plain LOGIN.
        final HttpURLConnection inApp = get(LOGIN + "&code=");
        inApp.setRequestProperty("User-Agent", "Mozilla/5.0 wxwork/4.1.22");
        final String back = "&redirect_uri=" + URLEncoder.encode(LOGIN, "UTF-8") + "#wechat_redirect";
        assertEquals("http://localhost:18080/wechat/qrConnect?appid=ww5f3e1c0a9d2b7e41" + back,
                get(LOGIN).getHeaderField("Location"));
        assertEquals("http://localhost:18080/wechat/authorize?appid=ww5f3e1c0a9d2b7e41&scope=snsapi_base" + back,
                inApp.getHeaderField("Location"));
    }

    /**
     * A code becomes the user with its attributes, or by name alone where WeChat Work has no record of it.
     */
    @Test
    public void handsTheUserToTheIdp() throws IOException {
        assertEquals(Set.of("conversation e1s1", "user: zhangwei", "name: Zhang Wei", "email: zhangwei@mibevex.edu.cn",
                "userid: 20260117", "mibevex_af: staff"), outcome(returnUrlFor("zhangwei")));
        assertEquals(Set.of("conversation e1s1", "user: nobody"), outcome(returnUrlFor("nobody")));
    }

    /**
     * No IdP conversation, and a code used a second time, end on the error page.
     */
    @Test
    public void refusalsEndOnTheErrorPage() throws IOException {
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, get("http://localhost:18080/idp/Authn/External").getResponseCode());
        final String returnUrl = returnUrlFor("lina");
        assertEquals(true, outcome(returnUrl).contains("user: lina"));
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, get(returnUrl).getResponseCode());
    }
}
