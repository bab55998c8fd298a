/*
 * Stand-in for WeChat Work's OAuth2 login and user API, a sign-in service: it answers from stubs/wechat.json
 * and from the tokens and one-time codes it has issued.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login pages, gettoken, user/getuserinfo and user/get.
 */
public class WechatWorkServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final JSONObject data;

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reads the corp id, secret and users from the data file.
     */
    public WechatWorkServlet(final Path dataFile) throws IOException {
        data = JSON.parseObject(Files.readString(dataFile));
    }

    /**
     * Answers one call.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final boolean tokenIssued = tokens.contains(request.getParameter("access_token"));
        final JSONObject answer;
        switch (String.valueOf(request.getPathInfo())) {
            case "/qrConnect":
            case "/authorize":
                login(request, response);
                return;
            case "/gettoken":
                final String token = UUID.randomUUID().toString();
                if (data.getString("corpid").equals(request.getParameter("corpid"))
                        && data.getString("corpsecret").equals(request.getParameter("corpsecret"))) {
                    // Tokens issued here never expire, unlike WeChat Work, whose access tokens
                    // last 7200 seconds.
                    tokens.add(token);
                    // A successful answer here holds only access_token, unlike WeChat Work's
                    // gettoken, which also returns errcode 0, errmsg and expires_in.
                    answer = new JSONObject().fluentPut("access_token", token);
                } else {
                    answer = error(40001);
                }
                break;
            case "/user/getuserinfo":
                final String userid = tokenIssued ? codes.remove(request.getParameter("code")) : null;
                answer = userid == null ? error(40029) : new JSONObject().fluentPut("UserId", userid);
                break;
            case "/user/get":
                final JSONObject user = tokenIssued ? data.getJSONObject("users").getJSONObject(request.getParameter("userid")) : null;
                answer = user == null ? error(60111) : user;
                break;
            default:
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(answer);
    }

    /**
     * Asks for the userid, then issues a one-time code for it and sends the browser back to redirect_uri.
     */
    private void login(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String redirectUri = request.getParameter("redirect_uri");
        final String userid = request.getParameter("userid");
        if (userid == null || userid.isEmpty()) {
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().print("<form><input type=hidden name=redirect_uri value=\""
                    + redirectUri.replace("&", "&amp;").replace("\"", "&quot;")
                    + "\">WeChat Work userid: <input name=userid> <button>Log in</button></form>");
            return;
        }
        final String code = UUID.randomUUID().toString();
        // Codes here stay valid until their first use, unlike WeChat Work, where a code also
        // expires five minutes after it is issued.
        codes.put(code, userid);
        response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
    }

    /**
     * An answer with an error code.
     */
    private static JSONObject error(final int errcode) {
        return new JSONObject().fluentPut("errcode", errcode);
    }
}
