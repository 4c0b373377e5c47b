/*
 * Stand-in for the class-reloading agent (-javaagent). At JVM start it registers its own Jetty hooks,
 * finds the plug-ins through java.util.ServiceLoader and calls their preinit(), then runs the
 * registered class processors on each class as it loads, and tells the reloader about every class
 * loaded from a class-path directory.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.ServiceLoader;

import javassist.ByteArrayClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Agent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Agent");

  public static void premain(String args, Instrumentation inst) {
    ReloaderFactory.getInstance().setInstrumentation(inst);
    JettyHooks.register();
    for (Plugin plugin : ServiceLoader.load(Plugin.class, ClassLoader.getSystemClassLoader())) {
      log.info("Starting plug-in {}", plugin.getClass().getName());
      plugin.preinit();
    }
    inst.addTransformer(new Agent());
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null || redefined != null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    recordDirectoryClass(loader, internalName, className, pd);
    List<JavassistClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(className);
    if (processors == null) {
      return null;
    }
    try {
      ClassPool cp = new ClassPool(true);
      cp.insertClassPath(new ByteArrayClassPath(className, bytes));
      if (loader != null) {
        cp.insertClassPath(new LoaderClassPath(loader));
      }
      CtClass ctClass = cp.get(className);
      for (JavassistClassBytecodeProcessor processor : processors) {
        try {
          processor.process(cp, loader, ctClass);
          log.info("Applied " + processor.getClass().getName() + " to {}", className);
        } catch (Throwable e) {
          log.error("Processor " + processor.getClass().getName() + " failed on " + className, e);
        }
      }
      return ctClass.toBytecode();
    } catch (Throwable e) {
      log.error("Could not process " + className, e);
      return null;
    }
  }

  private static void recordDirectoryClass(ClassLoader loader, String internalName, String className, ProtectionDomain pd) {
    URL location = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
    if (location != null && "file".equals(location.getProtocol()) && location.getPath().endsWith("/")) {
      File classFile = new File(location.getPath(), internalName + ".class");
      if (classFile.isFile()) {
        ReloaderFactory.getInstance().classLoaded(loader, className, classFile);
      }
    }
  }
}
