/*
 * Makes Weld's startup a JrWeldBootstrap and gives each deployment it starts a Weld2Reloader service,
 * which every bean manager of the deployment then returns from getServices().
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

/**
 * The process method rewrites Weld's startup class in place, adding an interface, three methods
 * and a call at the top of startContainer.
 */
public class WeldStartupCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Javassist compiles the source strings below against this pool, so these imports let them
    // name Map, HashMap, Iterator and BeanDeployment without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bootstrap");
    // Through the JrWeldBootstrap type, Weld2BeanReloadHelper.rescan reaches the jr methods added
    // below.
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.bootstrap.spi.Deployment jrGetDeployment() { return deployment; }", ctClass));
    // Each call builds a new map from each bean deployment's archive to that deployment, so it
    // reflects the mapping as it is at that moment.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetBdMap() {" +
        "  Map map = new HashMap();" +
        "  for (Iterator it = bdaMapping.getBeanDeployments().iterator(); it.hasNext();) {" +
        "    BeanDeployment bd = (BeanDeployment) it.next();" +
        "    map.put(bd.getBeanDeploymentArchive(), bd);" +
        "  }" +
        "  return map;" +
        "}", ctClass));
    // Passes the startup's own environment, deployment manager, archive mapping and contexts
    // fields, which rescan needs to rerun deployment steps.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
        "  " + Weld2BeanReloadHelper.class.getName() + ".rescan(this, environment, deploymentManager, bdaMapping, contexts);" +
        "}", ctClass));
    // insertBefore puts the Weld2Reloader, built with this startup, into the services of the third
    // argument ($3) before startContainer's own body runs.
    ctClass.getDeclaredMethod("startContainer").insertBefore(
        "$3.getServices().add(" + Weld2Reloader.class.getName() + ".class, new " + Weld2Reloader.class.getName() + "(this));");
  }
}
