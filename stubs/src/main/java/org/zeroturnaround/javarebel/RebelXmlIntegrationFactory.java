/* Stand-in for the agent SDK's rebel.xml integration factory. */
package org.zeroturnaround.javarebel;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration INSTANCE = new RebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }
}
