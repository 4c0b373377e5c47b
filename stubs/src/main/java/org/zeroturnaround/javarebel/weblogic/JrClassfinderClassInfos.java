/*
 * Stand-in for the agent's view of a WebLogic class info finder whose scan results can be dropped, so
 * that the next query reads the class files again.
 */
package org.zeroturnaround.javarebel.weblogic;

import weblogic.application.utils.annotation.ClassInfoFinder;

public interface JrClassfinderClassInfos extends ClassInfoFinder {

  boolean canReinitializeClassInfos();

  void jrReinitializeClassInfos();
}
