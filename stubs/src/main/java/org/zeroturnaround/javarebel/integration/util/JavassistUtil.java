/* Stand-in for the agent SDK's Javassist helpers. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  /** True when ctClass declares the method with exactly these parameter types (all found in cp). */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] paramTypes) {
    try {
      CtClass[] params = new CtClass[paramTypes.length];
      for (int i = 0; i < params.length; i++) {
        params[i] = cp.get(paramTypes[i]);
      }
      ctClass.getDeclaredMethod(name, params);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** The first of the named fields that ctClass declares; NotFoundException when it has none. */
  public static CtField getFirstExistingField(CtClass ctClass, String[] names) throws NotFoundException {
    for (String name : names) {
      try {
        return ctClass.getDeclaredField(name);
      } catch (NotFoundException e) {
        // try the next name
      }
    }
    throw new NotFoundException("None of the fields " + java.util.Arrays.toString(names) + " in " + ctClass.getName());
  }

  /** Replaces every call of the named method with the given code. */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String code;

    public MethodCallReplaceEditor(String methodName, String code) {
      this.methodName = methodName;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(code);
      }
    }
  }
}
