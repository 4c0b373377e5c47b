/* Stand-in for the agent SDK's framework version detection. */
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {

  /** Tells the version of a framework, such as "2.4.8.Final", or null when it is unknown. */
  public interface Detector {
    String getVersion();
  }
}
