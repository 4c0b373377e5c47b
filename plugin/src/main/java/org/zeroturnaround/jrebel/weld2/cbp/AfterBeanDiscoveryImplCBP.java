/*
 * Makes Weld's after-bean-discovery event skip addContext while bean definitions are being
 * reloaded, and trace-logs every context it does add. The check is inserted before the original
 * body, and its early return skips that body entirely.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AfterBeanDiscoveryImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is a source fragment, not a logger: it is pasted into the injected code, so the logger is
   * looked up at runtime inside Weld's class and resolves LoggerFactory through the
   * org.zeroturnaround.javarebel import.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2");
    cp.importPackage("java.util");
    cp.importPackage("javax.enterprise.inject.spi");

    CtMethod addContext = ctClass.getDeclaredMethod("addContext");
    // $1 is the context passed to addContext; when getInstance yields null, the original body runs
    // as usual.
    addContext.insertBefore(
            " Weld2Reloader reloader = Weld2Reloader.getInstance(getBeanManager());" +
                    "if (reloader != null && reloader.isReloadingBeanDefinitions()) {" +
                    JR_LOG + ".trace(\"Skipped adding context during reload '\" + ((Object) $1).getClass().getName() + \"'.\");" +
                    "  return;" +
                    "} else {" +
                    JR_LOG + ".trace(\"Adding context '\" + ((Object) $1).getClass().getName() + \"' to \" + getBeanManager() + \".\");" +
                    "}"
    );
  }
}
