/*
 * Stand-in for the agent SDK's configuration: the check interval in milliseconds comes from the
 * system property rebel.check_interval (default 2000).
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 2000);
  }
}
