/*
 * Makes Weld's injection target record each instance it injects outside any bean (a servlet, for
 * example) in the bean manager's reinjectable list, once, so that the instance is injected again
 * when its class is reloaded.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BasicInjectionTargetCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bootstrap");

    ctClass.getDeclaredMethod("inject").insertBefore(
            "if (getBean() == null && getBeanManager() instanceof JrBeanManagerImpl) {" +
            "  List jcdis = ((JrBeanManagerImpl) getBeanManager()).getReinjectableJCDIs();" +
            "  synchronized (jcdis) {" +
            "    if (!jcdis.contains($1)) jcdis.add($1);" +
            "  }" +
            "}");
  }
}
