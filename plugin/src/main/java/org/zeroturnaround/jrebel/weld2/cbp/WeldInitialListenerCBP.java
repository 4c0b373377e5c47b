/* Binds the deployment's Weld2Reloader to the servlet context and bean manager that Weld's listener starts. */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class WeldInitialListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("contextInitialized").insertAfter(
        Weld2Reloader.class.getName() + ".addRequestListener($1.getServletContext(), beanManager);");
  }
}
