/* Stand-in for the agent SDK's class processor base: the agent calls process when the class loads. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;

public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
