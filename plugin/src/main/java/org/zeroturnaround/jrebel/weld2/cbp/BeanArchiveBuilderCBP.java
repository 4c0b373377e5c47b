/*
 * Adds a record of scanned files to Weld's bean archive builder, exposed through the
 * JrBeanArchiveBuilder interface.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanArchiveBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrBeanArchiveBuilder.class.getName()));

    // A LinkedHashSet ignores a file added twice and keeps first-added order; being final, it is
    // the same collection for the builder's whole life.
    ctClass.addField(CtField.make("private final Collection __scanned = new LinkedHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrAddScanned(File file) {" +
            "  __scanned.add(file);" +
            "}", ctClass));
    // Returns the collection itself rather than a copy, so callers see later additions and can
    // modify it.
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetScanned() {" +
            "  return __scanned;" +
            "}", ctClass));
  }
}
