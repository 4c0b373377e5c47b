/* Stand-in for the agent SDK's monitor helper: per-thread, re-entrant counters by monitor name. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> COUNTS = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String id) {
    COUNTS.get().merge(id, 1, Integer::sum);
  }

  public static void exit(String id) {
    COUNTS.get().computeIfPresent(id, (k, n) -> n > 1 ? n - 1 : null);
  }

  public static boolean isActive(String id) {
    return COUNTS.get().containsKey(id);
  }
}
