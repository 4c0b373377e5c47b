/*
 * Turns Weld's discovery strategy into a JrDiscoveryStrategy that can run discovery again, and
 * lets each archive produced during ordinary discovery remember the strategy and archive builder
 * behind it. A per-thread flag marks runs started through jrPerformDiscovery. The rewritten
 * performDiscovery checks that flag, so archives are linked back only outside such runs.
 * jrGetResourceLoader exposes the strategy's existing resourceLoader field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractDiscoveryStrategyCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrDiscoveryStrategy.class.getName()));

    // A ThreadLocal scopes the flag to the calling thread, so a re-run on one thread does not
    // change how discovery behaves on another.
    ctClass.addField(CtField.make("private ThreadLocal reload = new ThreadLocal();", ctClass));
    // The finally block clears the flag even when performDiscovery throws, so later ordinary
    // discovery on this thread is not treated as a re-run.
    ctClass.addMethod(CtNewMethod.make("public Set jrPerformDiscovery() {" +
            "  try {" +
            "    reload.set(Boolean.TRUE);" +
            "    return performDiscovery();" +
            "  } finally {" +
            "    reload.set(null);" +
            "  }" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public ResourceLoader jrGetResourceLoader() {" +
            "  return resourceLoader;" +
            "}", ctClass));

    CtMethod performDiscovery = ctClass.getDeclaredMethod("performDiscovery");
    performDiscovery.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Both discovery calls are handled alike: after the original call returns, $0 is its
        // target, $1 its first argument and $_ the archive it produced, which must implement
        // JrWeldBeanDeploymentArchive for the cast to succeed; when $1 is not a
        // JrBeanArchiveBuilder, the archive is linked with a null builder.
        if ("processAllDiscovery".equals(m.getMethodName()) || "processAnnotatedDiscovery".equals(m.getMethodName())) {
          m.replace(
                  "$_ = $proceed($$);" +
                          "if (!Boolean.TRUE.equals(reload.get())) {" +
                          "  " + JrBeanArchiveBuilder.class.getName() + " jbab = null;" +
                          "  if ($1 instanceof " + JrBeanArchiveBuilder.class.getName() + ") {" +
                          "    jbab = (" + JrBeanArchiveBuilder.class.getName() + ") $1;" +
                          "  }" +
                          "  ((" + JrWeldBeanDeploymentArchive.class.getName() + ")$_).setDiscoveryStrategy($0, jbab);" +
                          "}"
          );
        }
      }
    });
  }
}
