/* Stand-in for the agent SDK's plug-in entry point, found through java.util.ServiceLoader at JVM start. */
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();
}
