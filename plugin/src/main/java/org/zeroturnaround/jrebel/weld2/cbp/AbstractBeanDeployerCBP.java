/*
 * Rewrites Weld's bean deployer so that, while a reload or rescan is in progress, creating a
 * managed or session bean can return an existing matching bean instead of building a new one. The
 * process method first imports the packages the injected source refers to. It then instruments the
 * calls named "of" inside createManagedBean and inside the two-argument createSessionBean. Each
 * replacement asks Weld2BeanReloadHelper for a match and falls back to the original call
 * otherwise. A missing method is logged as a warning, and the other rewrite still runs.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class AbstractBeanDeployerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The injected snippets name classes such as Weld2Reloader by simple name, so these imports
    // must be registered before instrument compiles them.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.zeroturnaround.jrebel.weld2");

    try {
      CtMethod createManagedBean = ctClass.getDeclaredMethod("createManagedBean");
      createManagedBean.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named "of" in the method is replaced, whatever class owns it; inside the
          // snippet $1 and $2 are arguments of that call, not of createManagedBean, and manager is
          // a field of the deployer.
          if ("of".equals(m.getMethodName())) {
            // The original call runs only when $_ is still null after the reload check, so outside
            // a reload or rescan, or when the helper finds no match, behaviour is unchanged.
            m.replace(
                    "Weld2Reloader reloader = Weld2Reloader.getInstance(manager);" +
                            "if (reloader.isReloadingBeanDefinitions() || reloader.isRescanning()) {" +
                            "   $_ = " + Weld2BeanReloadHelper.class.getName() + ".findMatchingExistingManagedBean($2.getJavaClass(), $1.getQualifiers(), manager);" +
                            "}" +
                            "if ($_ == null) {" +
                            "  $_ = $proceed($$);" +
                            "}"
            );
          }
        }
      });
    }
    catch (NotFoundException e) {
      // The exception is caught per method, so a Weld version without createManagedBean still gets
      // the session-bean rewrite below.
      log.warn("Method \"createManagedBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }

    try {
      // The parameter list selects only the overload taking an InternalEjbDescriptor and an
      // EnhancedAnnotatedType; other overloads are left untouched.
      CtMethod createSessionBean = ctClass.getDeclaredMethod("createSessionBean", cp.get(new String[]{"org.jboss.weld.ejb.InternalEjbDescriptor",
      "org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType"}));
      createSessionBean.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("of".equals(m.getMethodName())) {
            // Same pattern as above, except that the bean class is taken from the fourth argument
            // of the intercepted call.
            m.replace(
                    "Weld2Reloader reloader = Weld2Reloader.getInstance(manager);" +
                            "if (reloader.isReloadingBeanDefinitions() || reloader.isRescanning()) {" +
                            "   $_ = " + Weld2BeanReloadHelper.class.getName() + ".findMatchingExistingSessionBean($4.getJavaClass(), $1.getQualifiers(), manager);" +
                            "}" +
                            "if ($_ == null) {" +
                            "  $_ = $proceed($$);" +
                            "}"
            );
          }
        }
      });
    }
    catch (NotFoundException e) {
      log.warn("Method \"createSessionBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }

    // Weld2Reloader.managedBeanChanged fires one bean's events through JrBeanDeployer; the events a
    // rescan would fire for the beans it deploys again are left to the reloader.
    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrBeanDeployer"));
    ctClass.addMethod(CtNewMethod.make(
            "public void fireBeanEvents(org.jboss.weld.bean.RIBean bean) {" +
                    "  if (!(bean instanceof NewBean)) containerLifecycleEvents.fireProcessBean(getManager(), bean);" +
                    "}", ctClass));
    ctClass.getDeclaredMethod("fireProcessBeanEvents").insertBefore(
            "{ Weld2Reloader reloader = Weld2Reloader.getInstance(getManager());" +
                    "  if (reloader != null && !reloader.isFireEvents()) return this; }");
  }
}
