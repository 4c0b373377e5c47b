/*
 * Answers GET with plain text: one line per bean whose class is in the example package, other than
 * this servlet, each looked up through the bean manager, then the injected greeting's value.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Prints the beans of the example package, each as the bean manager gives it, and the greeting. */
public class BeansServlet extends HttpServlet {

  @Inject
  BeanManager beanManager;

  Greeting greeting;

  /**
   * Injected through a method so each injection logs a line; the reload test counts these lines to
   * check that the servlet is not injected again.
   */
  @Inject
  void setGreeting(Greeting greeting) {
    System.err.println("BeansServlet: greeting injected");
    this.greeting = greeting;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();
    for (Bean<?> bean : beanManager.getBeans(Object.class, new AnnotationLiteral<Any>() {})) {
      if (bean.getBeanClass().getName().startsWith("example.") && bean.getBeanClass() != getClass()) {
        // A fresh creational context per bean on every request.
        Object instance = beanManager.getReference(bean, bean.getBeanClass(), beanManager.createCreationalContext(bean));
        out.println("bean " + bean.getBeanClass().getName() + ": " + instance);
      }
    }
    out.println("value: " + greeting.getValue());
  }
}
