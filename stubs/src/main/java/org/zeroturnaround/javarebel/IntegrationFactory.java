/* Stand-in for the agent SDK's integration registry: plug-ins register class processors by class name. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntegrationFactory {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, List<JavassistClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<JavassistClassBytecodeProcessor>>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Processors are only stored here; unlike the agent, which runs them as the named class loads,
   * this stub never applies them.
   */
  public synchronized void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new ArrayList<JavassistClassBytecodeProcessor>()).add(processor);
  }

  public List<JavassistClassBytecodeProcessor> getProcessors(String className) {
    return processors.get(className);
  }
}
