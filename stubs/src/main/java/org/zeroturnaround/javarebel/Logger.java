/*
 * Stand-in for the agent SDK's logger: writes "[name] LEVEL message" to standard error when the level
 * is at or above the one set by the system property rebel.log (trace, debug, info, warn, error;
 * default info). "{}" in a message is replaced by the next argument.
 */
package org.zeroturnaround.javarebel;

public class Logger {

  private static final String[] LEVELS = {"trace", "debug", "info", "warn", "error"};
  private static final int THRESHOLD = java.util.Arrays.asList(LEVELS).indexOf(System.getProperty("rebel.log", "info"));

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isEnabled(int level) {
    return level >= THRESHOLD;
  }

  private void log(int level, String msg, Object... args) {
    if (!isEnabled(level)) {
      return;
    }
    StringBuilder sb = new StringBuilder("[" + name + "] " + LEVELS[level].toUpperCase() + " ");
    int from = 0;
    for (Object arg : args) {
      int at = msg.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(msg, from, at).append(arg);
      from = at + 2;
    }
    System.err.println(sb.append(msg.substring(from)));
  }

  // Fixed arities: code compiled by Javassist does not call varargs methods.
  public void trace(String msg) { log(0, msg); }
  public void trace(String msg, Object a) { log(0, msg, a); }
  public void trace(String msg, Object a, Object b) { log(0, msg, a, b); }
  public void trace(String msg, Object a, Object b, Object c) { log(0, msg, a, b, c); }
  public void debug(String msg) { log(1, msg); }
  public void debug(String msg, Object a) { log(1, msg, a); }
  public void debug(String msg, Object a, Object b) { log(1, msg, a, b); }
  public void info(String msg) { log(2, msg); }
  public void info(String msg, Object a) { log(2, msg, a); }
  public void warn(String msg) { log(3, msg); }

  public void error(String msg, Throwable t) {
    log(4, msg + ": " + t);
    if (isEnabled(4)) {
      t.printStackTrace();
    }
  }

  public void errorEcho(Throwable t) {
    error("Error", t);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }
}
