/*
 * Extends Weld's bean manager with bookkeeping and hooks used when beans are reloaded. Three
 * synchronized maps index beans by interceptor class name, interceptor registry keys by
 * interceptor class name, and beans by decorator class. registerInterceptorModel and
 * registerDecorators fill them through BeanManagerImplUtil, and getters on the JrBeanManagerImpl
 * interface read them back. Each completed construction reports the Weld version. addBeans swaps
 * in new instances of reloadable beans while the "weld-beforeRequest" monitor is active.
 * cleanupAfterBoot, where it exists, is emptied.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.util.BeanManagerImplUtil;

public class BeanManagerImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // These class-name imports let the version-reporting snippet name VersionStats and
    // MajorMinorOnlyFrameworkVersion by simple name.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.interceptor.spi.model");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The synchronized wrappers guard single get and put calls; iterating these maps still needs a
    // lock on the map.
    ctClass.addField(CtField.make("private Map _beansByInterceptorClassName = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private Map _interceptorRegistryKeyByInterceptorClassName = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private Map _beansByDecoratorClass = Collections.synchronizedMap(new HashMap());", ctClass));
    // A plain ArrayList, shared directly with every caller of getReinjectableJCDIs.
    ctClass.addField(CtField.make("private final List reinjectableJCDIs = new ArrayList();", ctClass));

    addMetricsHook(cp, ctClass);
    addJrBeanManagerImplInterface(cp, ctClass);
    useNewBeansOnRescan(ctClass);

    try {
      // An empty body means nothing is cleared after boot; Weld versions without this method skip
      // the step silently.
      ctClass.getDeclaredMethod("cleanupAfterBoot").setBody("{}");
    }
    catch (NotFoundException e) {
    }
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Code goes only into leaf constructors, those that do not delegate to this(...), so a chain
    // of constructors reports once per bean manager instead of once per link.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
            "new VersionStats(\"weld\", " +
                    "  new MajorMinorOnlyFrameworkVersion(" +
                    "    new org.jboss.weld.VersionDetector(getClass())" +
                    "  )" +
                    ").report();");
  }

  private void addJrBeanManagerImplInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanManagerImpl.class.getName()));

    // Returns the list itself, so callers add to it directly.
    ctClass.addMethod(CtMethod.make("public List getReinjectableJCDIs() {" +
            "  return reinjectableJCDIs;" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClearResolverCaches() {" +
            "  beanResolver.clear(); " +
            "  decoratorResolver.clear(); " +
            "  interceptorResolver.clear(); " +
            "  nameBasedResolver.clear();" +
            " }", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorModelRegistry(Class key) {" +
            "  Object registryKey = _interceptorRegistryKeyByInterceptorClassName.get(key);" +
            "  if (registryKey != null && interceptorModelRegistry.containsKey(registryKey)) {" +
            "    interceptorModelRegistry.remove(registryKey); " +
            "  }" +
            "}", ctClass));

    // BeanManagerImplUtil receives both maps and updates them for the given bean type and model.
    ctClass.addMethod(CtNewMethod.make("public void registerInterceptorModel(Object beanType, InterceptionModel model) {" +
            "  " + BeanManagerImplUtil.class.getName() + ".registerInterceptorModel(beanType, model, _beansByInterceptorClassName, _interceptorRegistryKeyByInterceptorClassName);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void registerDecorators(Bean bean, List decorators) {" +
            "  " + BeanManagerImplUtil.class.getName() + ".registerDecorators(bean, decorators, _beansByDecoratorClass);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Map getBeansByInterceptorClassName() {" +
            "  return _beansByInterceptorClassName;" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Map getBeansByDecoratorClass() {" +
            "  return _beansByDecoratorClass;" +
            "}", ctClass));
  }

  private void useNewBeansOnRescan(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The first existing name of each pair is used, so the same hook compiles against Weld
    // versions that named these collections differently.
    String enabledBeansField = JavassistUtil.getFirstExistingField(ctClass, new String[]{ "enabledBeans", "beans" }).getName();
    String sharedBeansField = JavassistUtil.getFirstExistingField(ctClass, new String[]{ "sharedBeans", "transitiveBeans" }).getName();

    // $1 is the collection passed to addBeans. A bean is removed from beanSet and from both
    // collections only if its class is reloadable and an equal bean is already in beanSet; the
    // original body then adds the incoming instance in its place. A bean of a non-reloadable
    // class, or one not yet present, is left to the original body.
    ctClass.getDeclaredMethod("addBeans").insertBefore(
            "{" +
            "  if (MonitorUtil.isActive(\"" + Weld2Reloader.BEFORE_REQUEST_MONITOR_ID + "\")) {" +
            "    Set beansToRemove = new HashSet();" +
            "    for (Iterator it = $1.iterator(); it.hasNext();) {" +
            "      Bean bean = (Bean) it.next();" +
            "      Class beanClass = bean.getBeanClass();" +
            "      if (ReloaderFactory.getInstance().isReloadableClass(beanClass) && beanSet.contains(bean)) {" +
            "        beansToRemove.add(bean);" +
            "      }      " +
            "    }" +
            "    if (!beansToRemove.isEmpty()) {" +
            "      LoggerFactory.getLogger(\"Weld2\").info(\"Will use new beans for {}\", beansToRemove);" +
            "      this.beanSet.removeAll(beansToRemove);" +
            "      this." + enabledBeansField + ".removeAll(beansToRemove);" +
            "      this." + sharedBeansField + ".removeAll(beansToRemove);" +
            "    }" +
            "  }" +
            "}");
  }
}
