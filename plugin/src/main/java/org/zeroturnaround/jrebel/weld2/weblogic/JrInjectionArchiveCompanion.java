/*
 * The injection archive being scanned on this thread, with its rebel.xml sources: active between
 * enter() and exit(), which the WebLogic side calls around the archive's scan.
 */
package org.zeroturnaround.jrebel.weld2.weblogic;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class JrInjectionArchiveCompanion {

  private static final String MONITOR = "weblogic-injection-archive";
  private static final ThreadLocal<JrInjectionArchiveCompanion> current = new ThreadLocal<JrInjectionArchiveCompanion>();

  private final RebelSource[] rebelSources;

  public JrInjectionArchiveCompanion(RebelSource[] rebelSources) {
    this.rebelSources = rebelSources;
  }

  public static boolean isMonitorActive() {
    return MonitorUtil.isActive(MONITOR);
  }

  public static JrInjectionArchiveCompanion getCompanion() {
    return current.get();
  }

  public RebelSource[] getRebelSources() {
    return rebelSources;
  }

  public void enter() {
    current.set(this);
    MonitorUtil.enter(MONITOR);
  }

  public void exit() {
    MonitorUtil.exit(MONITOR);
    current.remove();
  }
}
