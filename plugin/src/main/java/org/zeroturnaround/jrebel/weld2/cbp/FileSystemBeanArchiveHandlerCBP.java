/* Records the root that Weld's file system scanner handled in the bean archive builder it returns. */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FileSystemBeanArchiveHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("handle").insertAfter(
        "if ($_ instanceof " + JrBeanArchiveBuilder.class.getName() + ") {" +
        "  ((" + JrBeanArchiveBuilder.class.getName() + ") $_).jrAddScanned(new java.io.File($1));" +
        "}");
  }
}
