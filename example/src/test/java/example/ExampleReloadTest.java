/*
 * Runs the example server in this JVM on a system-chosen port and checks reloading end to end. A
 * test changes class files under target/classes/example, either by copying in freshly compiled
 * classes or by moving a file's modification time forward, and then makes a request, which
 * triggers the rescan. Standard error is teed into an in-memory log, so tests can count the lines
 * beans print when injected and the lines the integration writes. Server, log and class directory
 * are shared by all tests, so changed class files are restored or deleted afterwards.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InterceptorBinding;
import javax.interceptor.InvocationContext;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.builtin.BeanManagerProxy;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.WeldStartup;
import org.jboss.weld.environment.servlet.WeldServletLifecycle;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance;

/** The example started with the agent stand-in, as the README starts it, on a free port. */
public class ExampleReloadTest {

  /**
   * Resolved against the working directory; files copied here are what a rescan picks up as new or
   * changed.
   */
  private static final File CLASSES = new File("target/classes/example");
  /**
   * Everything written to standard error since start, read through logged(), which locks it.
   */
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private static PrintStream originalErr;
  private static Server server;
  private static File sources;

  @BeforeClass
  public static void start() throws Exception {
    originalErr = System.err;
    // Only write(int) is overridden, so every byte, including those of array writes, goes to both
    // the real stream and the log.
    System.setErr(new PrintStream(new OutputStream() {
      public synchronized void write(int b) {
        originalErr.write(b);
        log.write(b);
      }
    }, true));
    sources = Files.createTempDirectory("beans").toFile();
    // Port 0 lets the system pick a free port; get() reads it back from the first connector.
    server = Main.start(0);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    System.setErr(originalErr);
    // Removes the classes the new-bean test copied in, so a later run does not start with them
    // already deployed.
    new File(CLASSES, "Farewell.class").delete();
    new File(CLASSES, "Welcome.class").delete();
  }

  @Test
  public void startsWithEveryProcessorAppliedAndTheVersionReported() throws Exception {
    String page = get();
    assertTrue(page, page.contains("bean example.Greeting: "));
    assertTrue(page, page.contains("value: "));
    // These checks pass only if the processors added the Jr interfaces to the loaded Weld classes.
    assertTrue(JrBeanManagerImpl.class.isAssignableFrom(BeanManagerImpl.class));
    assertTrue(JrWeldBootstrap.class.isAssignableFrom(WeldStartup.class));
    assertTrue(JrReloadable.class.isAssignableFrom(ManagedBean.class));
    assertFalse(logged(), logged().contains("failed on"));
    assertTrue(logged(), logged().contains("Version of weld: 2.4"));
  }

  @Test
  public void eachRequestReachesTheContextsReloader() throws Exception {
    ServletContextHandler context = (ServletContextHandler) server.getHandler();
    // Weld's servlet support keeps its bean manager in this context attribute; unwrapping gives
    // the implementation the reloader is looked up by.
    BeanManager beanManager = (BeanManager) context.getServletContext().getAttribute(WeldServletLifecycle.BEAN_MANAGER_ATTRIBUTE_NAME);
    assertNotNull(Weld2Reloader.getInstance(BeanManagerProxy.unwrap(beanManager)));
    // Waits out the check interval so that the next request rescans.
    Thread.sleep(300);
    int before = count("Rescanning finished");
    get();
    // Exactly one rescan for that one request.
    assertEquals(before + 1, count("Rescanning finished"));
  }

  @Test
  public void newBeanIsDeployedOnceTheCheckIntervalHasPassed() throws Exception {
    // Both classes are compiled up front and copied one at a time, so the interval can be
    // observed.
    File compiled = compile("Farewell", "@javax.enterprise.context.ApplicationScoped public class Farewell {}",
        "Welcome", "@javax.enterprise.context.ApplicationScoped public class Welcome {}");
    String greeting = line(get(), "bean example.Greeting: ");
    copy(compiled, "Farewell");
    Thread.sleep(300);
    String page = get();
    assertTrue(page, page.contains("bean example.Farewell: "));
    // The Greeting line is unchanged, so deploying a new bean keeps the existing Greeting
    // instance.
    assertEquals(greeting, line(page, "bean example.Greeting: "));

    copy(compiled, "Welcome");
    // Copied right after the last rescan, so this request falls inside the interval and Welcome is
    // not yet deployed.
    assertFalse(get().contains("bean example.Welcome: "));
    Thread.sleep(300);
    assertTrue(get().contains("bean example.Welcome: "));
  }

  @Test
  public void changedMethodBodyIsReloadedAndTheInstanceReinjected() throws Exception {
    File original = new File(CLASSES, "Greeting.class");
    // The original bytes are written back in finally, so later tests see the original Greeting.
    byte[] bytes = Files.readAllBytes(original.toPath());
    String page = get();
    int initializers = count("Greeting: initializer ran");
    int servletInjections = count("BeansServlet: greeting injected");
    // Same initializer as the original, but a different getValue body.
    File compiled = compile("Greeting", "@javax.enterprise.context.ApplicationScoped public class Greeting {"
        + " @javax.inject.Inject void init() { System.err.println(\"Greeting: initializer ran\"); }"
        + " public String getValue() { return \"Changed\"; } }");
    try {
      copy(compiled, "Greeting");
      String changed = get();
      assertTrue(changed, changed.contains("value: Changed"));
      // The instance is kept and injected again, not replaced: its line is unchanged and its
      // initializer ran once more.
      assertEquals(line(page, "bean example.Greeting: "), line(changed, "bean example.Greeting: "));
      assertEquals(initializers + 1, count("Greeting: initializer ran"));
      // The servlet's class did not change, so the servlet is not injected again.
      assertEquals(servletInjections, count("BeansServlet: greeting injected"));
    } finally {
      // Restores the class file, and the request after it reloads the original body.
      Files.write(original.toPath(), bytes);
      get();
    }
  }

  @InterceptorBinding
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Counted {}

  @Interceptor
  @Counted
  public static class CountingInterceptor {
    @AroundInvoke
    public Object around(InvocationContext context) throws Exception {
      return context.proceed();
    }
  }

  @ApplicationScoped
  @Counted
  public static class Intercepted {
    /**
     * Static, so the count covers every instance and every reinjection.
     */
    static int injections;

    @Inject
    void init() {
      injections++;
    }

    public int injections() {
      return injections;
    }
  }

  public static class Managed {}

  @Test
  public void reloadedInterceptorReinjectsTheBeansItIntercepts() throws Exception {
    BeanManager beanManager = CDI.current().getBeanManager();
    Bean<?> bean = beanManager.resolve(beanManager.getBeans(Intercepted.class));
    Intercepted intercepted = (Intercepted) beanManager.getReference(bean, Intercepted.class, beanManager.createCreationalContext(bean));
    int injections = intercepted.injections();
    int greetings = count("Greeting: initializer ran");
    ManagedBean<?> managed = (ManagedBean<?>) bean;
    // The interception model registered for the bean's annotated type; once the interceptor class
    // reloads, a different object must be in its place.
    Object model = managed.getBeanManager().getInterceptorModelRegistry().get(managed.getAnnotated());
    assertNotNull(model);
    // Only the interceptor's file time moves; the following request rescans and reloads it.
    touch(CountingInterceptor.class);
    get();
    // The intercepted bean was injected once more, while Greeting was not.
    assertEquals(injections + 1, intercepted.injections());
    assertNotSame(model, managed.getBeanManager().getInterceptorModelRegistry().get(managed.getAnnotated()));
    assertEquals(greetings, count("Greeting: initializer ran"));
  }

  @Test
  public void weblogicReinjectionReachesInstancesOfReloadedClasses() throws Exception {
    Weld2Reloader reloader = Weld2Reloader.getInstance(BeanManagerProxy.unwrap(CDI.current().getBeanManager()));
    final List<Object> reinjected = new ArrayList<Object>();
    Managed managed = new Managed();
    // Lists the instance with a JrManagedInstance whose target and context are null; the bean
    // manager set next records each instance handed to it instead of injecting it.
    reloader.setJrManagedInstanceMap(Collections.<Object, JrManagedInstance>singletonMap(managed, new JrManagedInstance() {
      public InjectionTarget<?> getInjectionTarget() {
        return null;
      }

      public CreationalContext getCreationalContext() {
        return null;
      }
    }));
    reloader.setJrWeldBeanManager((instance, context) -> reinjected.add(instance));
    try {
      touch(Managed.class);
      get();
      assertEquals(Collections.singletonList(managed), reinjected);
    } finally {
      // Clears the map so later reloads do not reach this instance.
      reloader.setJrManagedInstanceMap(null);
    }
  }

  private static void touch(Class<?> klass) throws Exception {
    // Finds the class file through the class's code source, which works when the class was loaded
    // from a directory.
    File file = new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI().resolve(klass.getName().replace('.', '/') + ".class"));
    file.setLastModified(System.currentTimeMillis());
  }

  /** Compiles each (name, body) pair of the example package into a new directory. */
  private static File compile(String... namesAndBodies) throws Exception {
    File out = Files.createTempDirectory("classes").toFile();
    // Two strings per class, plus -d and its directory. For example, four strings give 4 / 2 + 2 =
    // 4 arguments, with the sources at index 2 and 3.
    String[] args = new String[namesAndBodies.length / 2 + 2];
    args[0] = "-d";
    args[1] = out.getPath();
    for (int i = 0; i < namesAndBodies.length; i += 2) {
      File source = new File(sources, namesAndBodies[i] + ".java");
      // The package declaration is prepended so each class compiles into example/.
      Files.write(source.toPath(), ("package example; " + namesAndBodies[i + 1]).getBytes(StandardCharsets.UTF_8));
      args[i / 2 + 2] = source.getPath();
    }
    // Null streams make the compiler use the standard ones, so its errors reach the teed log; 0
    // means success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    return out;
  }

  private static void copy(File compiled, String name) throws Exception {
    Files.copy(new File(compiled, "example/" + name + ".class").toPath(), new File(CLASSES, name + ".class").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  private static String get() throws Exception {
    URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String line(String page, String prefix) {
    for (String line : page.split("\n")) {
      if (line.startsWith(prefix)) {
        return line;
      }
    }
    return null;
  }

  private static String logged() {
    synchronized (log) {
      return log.toString();
    }
  }

  private static int count(String text) {
    // The limit -1 keeps trailing empty parts, so n matches give n + 1 parts: "ab" split on "b"
    // gives ["a", ""], a count of 1.
    return logged().split(text, -1).length - 1;
  }
}
