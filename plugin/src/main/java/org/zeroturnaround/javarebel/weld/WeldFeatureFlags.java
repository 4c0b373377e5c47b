/* Feature switches of the Weld integration, read once from system properties. */
package org.zeroturnaround.javarebel.weld;

public class WeldFeatureFlags {

  /** -Drebel.weld.disable_scanning=true turns off rescanning of bean archives on requests. */
  public static final boolean DISABLE_SCANNING = Boolean.getBoolean("rebel.weld.disable_scanning");
}
