/*
 * Makes Weld's managed bean a JrReloadable that listens for class reloads. The instances it creates
 * are kept weakly. When its class, or an interceptor or decorator class it uses, is reloaded, the
 * bean marks itself dirty with the reloader; jrReload builds a new injection target and jrReinject
 * injects again into the kept instances and into the instances Weld injected outside any context
 * that are of the bean's class. The bean's interception model and decorators are registered with
 * the bean manager's bookkeeping once the bean is initialised and again after each reload.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ManagedBeanCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.injection.producer");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weld2");

    ctClass.addInterface(cp.get("org.jboss.weld.bootstrap.JrReloadable"));
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));
    ctClass.addField(CtField.make("private volatile boolean jrDirty;", ctClass));
    ctClass.addField(CtField.make("private final Map jrInstances = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));");
    }
    ctClass.getDeclaredMethod("create").insertAfter("if ($_ != null) jrInstances.put($_, null);");

    ctClass.addMethod(CtNewMethod.make("private void jrRegister() {" +
            "  JrBeanManagerImpl m = (JrBeanManagerImpl) beanManager;" +
            "  if (hasInterceptors()) m.registerInterceptorModel(getAnnotated(), getInterceptors());" +
            "  if (hasDecorators()) m.registerDecorators(this, getDecorators());" +
            "}", ctClass));
    ctClass.getDeclaredMethod("initializeAfterBeanDiscovery").insertAfter("jrRegister();");

    // The enhanced metadata that Weld drops after boot is kept: a reload or rescan builds from it.
    ctClass.addMethod(CtNewMethod.make("public void cleanupAfterBoot() {}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
            "  if (eventType != 1) return;" +
            "  JrBeanManagerImpl m = (JrBeanManagerImpl) beanManager;" +
            "  Set intercepted = (Set) m.getBeansByInterceptorClassName().get(klass.getName());" +
            "  Set decorated = (Set) m.getBeansByDecoratorClass().get(klass);" +
            "  boolean uses = intercepted != null && intercepted.contains(getBeanClass()) || decorated != null && decorated.contains(this);" +
            "  if (uses) m.jrClearInterceptorModelRegistry(getBeanClass());" +
            "  if (!uses && klass != getBeanClass()) return;" +
            "  Weld2Reloader reloader = Weld2Reloader.getInstance(beanManager);" +
            "  if (reloader == null) return;" +
            "  jrDirty = true;" +
            "  reloader.markDirty(this);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() { return jrDirty; }", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
            "  jrDirty = false;" +
            "  setProducer(beanManager.getLocalInjectionTargetFactory(getEnhancedAnnotated()).createInjectionTarget(getEnhancedAnnotated(), this, false));" +
            "  ((InjectionTargetService) beanManager.getServices().get(InjectionTargetService.class)).initialize();" +
            "  jrRegister();" +
            "  Weld2Reloader.managedBeanChanged(this);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
            "  List instances = new ArrayList(jrInstances.keySet());" +
            "  List jcdis = ((JrBeanManagerImpl) beanManager).getReinjectableJCDIs();" +
            "  Object[] all = jcdis.toArray();" +
            "  for (int i = 0; i < all.length; i++) {" +
            "    if (all[i] != null && all[i].getClass() == getBeanClass()) instances.add(all[i]);" +
            "  }" +
            "  for (Iterator it = instances.iterator(); it.hasNext();) {" +
            "    Object o = it.next();" +
            "    LoggerFactory.getLogger(\"Weld2\").debug(\"Reinjecting {}\", o);" +
            "    getProducer().inject(o, beanManager.createCreationalContext(this));" +
            "  }" +
            "}", ctClass));
  }
}
