/* Tells the Weld version from the manifest of the jar that holds the given Weld class. */
package org.jboss.weld;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class VersionDetector implements FrameworkVersionDetectors.Detector {

  private final Class<?> weldClass;

  public VersionDetector(Class<?> weldClass) {
    this.weldClass = weldClass;
  }

  public String getVersion() {
    Package p = weldClass.getPackage();
    return p == null ? null : p.getImplementationVersion();
  }
}
