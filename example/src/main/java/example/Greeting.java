/*
 * An application-scoped bean that logs each time its initializer runs and returns a fixed value.
 */
package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class Greeting {

  @Inject
  void init() {
    System.err.println("Greeting: initializer ran");
  }

  public String getValue() {
    return "Hello";
  }
}
