/*
 * Stand-in for the agent's GlassFish side. GlassFish is not here: with no GlassFish-managed components
 * there is nothing of the given bean classes to reinject, so the call only logs what it was handed.
 */
package org.zeroturnaround.javarebel.weld.glassfish;

import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

public class GlassfishUtil {

  public static void reinjectInstances(Object beanManager, Set<Class<?>> beanClasses) {
    LoggerFactory.getLogger("GlassFish").debug("No GlassFish components to reinject for {}", beanClasses);
  }
}
