/*
 * Makes Weld's bean archive a JrWeldBeanDeploymentArchive that remembers the discovery strategy and
 * archive builder behind it, and lets a rescan give it the beans.xml found anew.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WeldBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Javassist compiles the added source against these imports, so short names such as BeansXml
    // and JrDiscoveryStrategy resolve.
    cp.importPackage("org.jboss.weld.environment.deployment");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    // With this interface added, callers can cast the archive to reach the methods below.
    ctClass.addInterface(cp.get(JrWeldBeanDeploymentArchive.class.getName()));
    ctClass.addField(CtField.make("private JrDiscoveryStrategy jrStrategy;", ctClass));
    ctClass.addField(CtField.make("private JrBeanArchiveBuilder jrBuilder;", ctClass));
    // Null until a rescan sets it; volatile so that a value set on one thread is seen by other
    // threads calling getBeansXml.
    ctClass.addField(CtField.make("private volatile BeansXml jrBeansXml;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setDiscoveryStrategy(JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder) {" +
        "  jrStrategy = strategy; jrBuilder = builder;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrDiscoveryStrategy jrGetDiscoveryStrategy() { return jrStrategy; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrBeanArchiveBuilder jrGetBeanArchiveBuilder() { return jrBuilder; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetBeansXml(BeansXml beansXml) { jrBeansXml = beansXml; }", ctClass));
    // Delegates to the archive's own addBeanClass.
    ctClass.addMethod(CtNewMethod.make("public void jrAddBeanClass(String className) { addBeanClass(className); }", ctClass));
    // Runs before the original body. While the field is null, the original result is returned;
    // once a rescan sets it, that beans.xml is returned on every call.
    ctClass.getDeclaredMethod("getBeansXml").insertBefore("if (jrBeansXml != null) return jrBeansXml;");
  }
}
