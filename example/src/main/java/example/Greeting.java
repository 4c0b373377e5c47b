package example;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class Greeting {

  public String getValue() {
    return "Hello";
  }
}
