/*
 * Stand-in for the Shibboleth IdP as host of this plug-in: Jetty with the context /idp that idp.war would give,
 * its Spring root context carrying the IdP's properties, and the WeChat Work stand-in at /wechat.
 */
package standin;

import cn.edu.mibevex.idp.externalauth.ShibWechatAuthServlet;

import java.net.URI;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Starts the stand-in IdP.
 */
public final class IdpHost {

    /**
     * Starts the host with the properties file given, stubs/idp.properties when none is, and waits.
     */
    public static void main(final String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/idp.properties").join();
    }

    /**
     * Starts Jetty on the port of shibcarsi.serverName, with the IdP's servlet and the WeChat Work stand-in.
     */
    public static Server start(final String properties) throws Exception {
        final GenericWebApplicationContext root = new GenericWebApplicationContext();
        root.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource(new FileSystemResource(properties)));
        root.refresh();
        final ContextHandlerCollection contexts = new ContextHandlerCollection();
        final ServletContextHandler idp = new ServletContextHandler(contexts, "/idp");
        idp.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
        idp.addServlet(ShibWechatAuthServlet.class, "/Authn/External/*").setInitOrder(0);
        new ServletContextHandler(contexts, "/wechat").addServlet(
                new ServletHolder(new WechatWorkServlet(Paths.get(properties).resolveSibling("wechat.json"))), "/*");
        final Server server = new Server(URI.create(root.getEnvironment().getRequiredProperty("shibcarsi.serverName")).getPort());
        server.setHandler(contexts);
        server.start();
        return server;
    }
}
