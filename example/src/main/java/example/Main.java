/*
 * Starts an embedded Jetty server on the loopback address with one servlet context, where Weld's
 * servlet listener boots CDI and BeansServlet answers every path.
 */
package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.weld.environment.servlet.Listener;

/** Starts the example on 127.0.0.1 at the port of -Dport (default 8080). */
public class Main {

  public static void main(String[] args) throws Exception {
    // join blocks until the server stops; start returns once the server is running.
    start(Integer.getInteger("port", 8080)).join();
  }

  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler();
    context.addEventListener(new Listener());
    context.addServlet(BeansServlet.class, "/");
    server.setHandler(context);
    server.start();
    return server;
  }
}
