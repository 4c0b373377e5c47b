/*
 * Stand-in for WebLogic's class info finder factory. Its finders read the runtime-visible class
 * annotations from the class files with Javassist, once, until jrReinitializeClassInfos drops them.
 */
package weblogic.application.utils.annotation;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos;
import weblogic.utils.classloaders.MultiClassFinder;

public class ClassInfoFinderFactory {

  public static final ClassInfoFinderFactory FACTORY = new ClassInfoFinderFactory();

  public Object createParams(MultiClassFinder finder) {
    return finder;
  }

  public ClassInfoFinder newInstance(Object params) {
    return new Finder((MultiClassFinder) params);
  }

  private static class Finder implements JrClassfinderClassInfos {

    private final MultiClassFinder classFinder;
    /** Class name to the names of all its runtime-visible annotations; null until first read. */
    private Map<String, List<String>> classInfos;

    Finder(MultiClassFinder classFinder) {
      this.classFinder = classFinder;
    }

    private synchronized Map<String, List<String>> classInfos() {
      if (classInfos == null) {
        classInfos = new LinkedHashMap<String, List<String>>();
        for (File file : classFinder.getClassFiles()) {
          try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            ClassFile cf = new ClassFile(in);
            List<String> names = new ArrayList<String>();
            AnnotationsAttribute attr = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
            if (attr != null) {
              for (Annotation a : attr.getAnnotations()) {
                names.add(a.getTypeName());
              }
            }
            classInfos.put(cf.getName(), names);
          } catch (IOException e) {
            // not a readable class file: skip it
          }
        }
      }
      return classInfos;
    }

    public Map<String, List<String>> getAnnotatedClasses(String[] annotations) {
      Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
      for (Map.Entry<String, List<String>> e : classInfos().entrySet()) {
        List<String> found = new ArrayList<String>(e.getValue());
        found.retainAll(Arrays.asList(annotations));
        if (!found.isEmpty()) {
          result.put(e.getKey(), found);
        }
      }
      return result;
    }

    public boolean hasAnnotatedClasses(String[] annotations) {
      return !getAnnotatedClasses(annotations).isEmpty();
    }

    public boolean canReinitializeClassInfos() {
      return true;
    }

    public synchronized void jrReinitializeClassInfos() {
      classInfos = null;
    }
  }
}
