/* Stand-in for the agent SDK's version statistics: report() logs the framework and its version. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  private final String framework;
  private final MajorMinorOnlyFrameworkVersion version;

  public VersionStats(String framework, MajorMinorOnlyFrameworkVersion version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    LoggerFactory.getLogger("Agent").info("Version of " + framework + ": {}", version);
  }
}
