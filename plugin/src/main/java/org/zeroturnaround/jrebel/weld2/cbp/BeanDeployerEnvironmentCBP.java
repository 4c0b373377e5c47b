/*
 * Adapts Weld's bean deployer environment so it can be deployed again with changed classes.
 * Annotated types survive cleanup, adding a type first removes any earlier entry for it, and
 * adding a producer method first vetoes its bean. getAnnotatedTypes either narrows its result to
 * changed classes or refreshes stale types, depending on which addAnnotatedType overload this Weld
 * version has. The JrBeanDeployerEnvironment interface adds a change set, set through
 * setBeanDeploymentArchiveChanges, and a way to clear disposer-method data.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Set;

import org.jboss.weld.bootstrap.JrBeanDeployerEnvironment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;

public class BeanDeployerEnvironmentCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.bootstrap");

    // keep the annotated types across cleanup
    CtMethod cleanup = ctClass.getDeclaredMethod("cleanup");
    // The variable is declared on the method so the insertBefore and insertAfter code can share
    // it; a local declared inside the inserted code would not be visible after the body. If
    // annotatedTypes holds A and B and cleanup empties it, the copy adds A and B back afterwards.
    cleanup.addLocalVariable("_annotatedTypes", cp.get(Set.class.getName()));
    cleanup.insertBefore("_annotatedTypes = new HashSet(annotatedTypes);");
    cleanup.insertAfter("annotatedTypes.addAll(_annotatedTypes);");

    addJrBeanDeployerEnvironmentInterface(cp, ctClass);

    CtMethod addProducerMethod = ctClass.getDeclaredMethod("addProducerMethod");
    // $1 is the first parameter of addProducerMethod, and vetoBean runs before the original body.
    addProducerMethod.insertBefore("vetoBean($1);");

    CtMethod addAnnotatedType = ctClass.getDeclaredMethod("addAnnotatedType");
    // Removing first turns an add into a replacement, so re-adding a reloaded type does not leave
    // its old entry beside it.
    addAnnotatedType.insertBefore("removeAnnotatedTypes(Collections.singleton($1));");

    CtMethod addAnnotatedTypes = ctClass.getDeclaredMethod("addAnnotatedTypes");
    addAnnotatedTypes.insertBefore("removeAnnotatedTypes($1);");

    // The presence of this overload decides which of the two getAnnotatedTypes rewrites below is
    // applied.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "addAnnotatedType", new String[]{"org.jboss.weld.annotated.slim.SlimAnnotatedTypeContext"})) {
      // Runs after the original body. With a change set present and beans.xml unchanged, only
      // contexts whose Java class is in the changed set are returned: for contexts of A, B and C
      // with changed = {B}, only B's context remains. Otherwise the full result is returned.
      ctClass.getDeclaredMethod("getAnnotatedTypes").insertAfter("if (jrChanges != null && !jrChanges.isBeansXmlChanged()) {" +
              "  Set changed = jrChanges.getAllClasses();" +
              "  Set result = new HashSet();" +
              "  for (Iterator it = $_.iterator(); it.hasNext();) {" +
              "    SlimAnnotatedTypeContext ac = (SlimAnnotatedTypeContext) it.next();" +
              "    if (changed.contains(ac.getAnnotatedType().getJavaClass())) {" +
              "      result.add(ac);" +
              "    }" +
              "  }" +
              "  $_ = result;" +
              "}");
    } else {
      // Runs before the original body: for every JrSlimAnnotatedType whose getLatest is a
      // different instance, the latest one is collected, and the set is added back through
      // addAnnotatedTypes, which now removes matching entries first.
      ctClass.getDeclaredMethod("getAnnotatedTypes").insertBefore("Set changed = new HashSet();" +
              "for (Iterator it = annotatedTypes.iterator(); it.hasNext();) {" +
              "  Object o = it.next();" +
              "  if (o instanceof JrSlimAnnotatedType) {" +
              "    SlimAnnotatedType l = ((JrSlimAnnotatedType)o).getLatest();" +
              "    if (o != l) {" +
              "      changed.add(l);" +
              "      LoggerFactory.getLogger(\"Weld2\").trace(\"getAnnotatedTypes had old instance {} replace it with {}\", MiscUtil.identityToString(o), MiscUtil.identityToString(l));" +
              "    }" +
              "  }" +
              "}" +
              "if (changed.size() > 0) {" +
              "  addAnnotatedTypes(changed);" +
              "}");
    }

    ctClass.getDeclaredMethod("cleanup").insertAfter("LoggerFactory.getLogger(\"Weld2\").trace(\"Cleanup BeanDeployerEnvironment {}\", MiscUtil.identityToString(this));");
    ctClass.getDeclaredMethod("addAbstractBean").insertAfter("LoggerFactory.getLogger(\"Weld2\").trace(\"BeanDeployerEnvironment {} addAbstractBean {}\", MiscUtil.identityToString(this), bean);");

  }

  private void addJrBeanDeployerEnvironmentInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeployerEnvironment.class.getName()));

    // Stays null until setBeanDeploymentArchiveChanges is called; while it is null,
    // getAnnotatedTypes returns Weld's unfiltered result.
    ctClass.addField(CtField.make("private " + BeanDeploymentArchiveChanges.class.getName() + " jrChanges = null;", ctClass));


    // The three names must be fields of the instrumented Weld class, or this method fails to
    // compile.
    ctClass.addMethod(CtNewMethod.make("public void resetDisposerMethodData() {" +
            "  allDisposalBeans.clear();" +
            "  resolvedDisposalBeans.clear();" +
            "   disposalMethodResolver.clear();" +
            " }", ctClass));


    ctClass.addMethod(CtNewMethod.make("public void setBeanDeploymentArchiveChanges(" + BeanDeploymentArchiveChanges.class.getName() + " changes) {" +
            "  jrChanges = changes;" +
            "}", ctClass));
  }
}
