/*
 * Makes Weld's beans.xml model implement JrBeansXml, exposing its enabled alternative stereotypes,
 * alternative classes, decorators and interceptors as lists of plain values. Each of the four
 * getters passes the list from the matching Weld getter through toValueList.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weld.JrBeansXml;

public class BeansXmlImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrBeansXml.class.getName()));

    // Builds a new list holding getValue() of each element, in the same order and sized to the
    // input. Every element must be a Metadata, or the cast fails. An empty input gives an empty
    // list.
    ctClass.addMethod(CtMethod.make("private static List toValueList(List input) {" +
            "  List list = new ArrayList(input.size());" +
            "  for (int i = 0; i < input.size(); i++) {" +
            "    Metadata element = (Metadata) input.get(i);" +
            "    list.add(element.getValue());" +
            "  }" +
            "  return list;" +
            "}", ctClass));

    // Each jr getter returns a fresh list, so changes to it do not reach Weld's own metadata list.
    ctClass.addMethod(CtMethod.make("public List jrGetEnabledAlternativeStereotypes() {" +
            "  return toValueList(getEnabledAlternativeStereotypes());" +
            "}", ctClass));

    ctClass.addMethod(CtMethod.make("public List jrGetEnabledAlternativeClasses() {" +
            "  return toValueList(getEnabledAlternativeClasses());" +
            "}", ctClass));

    ctClass.addMethod(CtMethod.make("public List jrGetEnabledDecorators() {" +
            "  return toValueList(getEnabledDecorators());" +
            "}", ctClass));

    ctClass.addMethod(CtMethod.make("public List jrGetEnabledInterceptors() {" +
            "  return toValueList(getEnabledInterceptors());" +
            "}", ctClass));


  }

}
