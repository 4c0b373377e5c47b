/* Stand-in for the agent SDK's version holder that keeps major.minor of a detected version. */
package org.zeroturnaround.javarebel.util;

public class MajorMinorOnlyFrameworkVersion {

  private final String version;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.Detector detector) {
    String full = detector.getVersion();
    if (full == null) {
      version = "unknown";
    } else {
      String[] parts = full.split("\\.");
      version = parts.length > 1 ? parts[0] + "." + parts[1] : full;
    }
  }

  public String toString() {
    return version;
  }
}
