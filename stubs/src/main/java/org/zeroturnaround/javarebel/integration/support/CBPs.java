/* Stand-in for the agent SDK's class processor helpers. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {

  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /** Inserts the code at the end of each constructor that calls super(...) rather than this(...). */
  public void insertAfterLeafCtors(String code) throws CannotCompileException {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter(code);
      }
    }
  }
}
