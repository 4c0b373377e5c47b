/*
 * Stand-in for the agent SDK's reloader: classes loaded from class-path directories are reloadable.
 * checkForChanges, run before each request, redefines those whose .class file changed (method
 * bodies only, through JVM redefinition) and sends onClassEvent(1, klass) to the listeners.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReloaderFactory {

  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();
  /** Loader-qualified class name to its class file and that file's time stamp at load or reload. */
  private final Map<String, Object[]> classFiles = new ConcurrentHashMap<String, Object[]>();
  private Instrumentation instrumentation;

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void setInstrumentation(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public boolean isReloadableClass(Class<?> klass) {
    return classFiles.containsKey(key(klass.getClassLoader(), klass.getName()));
  }

  /** Called by the class file transformer for each class it sees loaded from a directory. */
  public void classLoaded(ClassLoader loader, String className, File classFile) {
    classFiles.put(key(loader, className), new Object[]{loader, className, classFile, classFile.lastModified()});
  }

  public synchronized void checkForChanges() {
    for (Object[] entry : classFiles.values()) {
      File file = (File) entry[2];
      long modified = file.lastModified();
      if (modified == (Long) entry[3] || modified == 0) {
        continue;
      }
      entry[3] = modified;
      try {
        Class<?> klass = Class.forName((String) entry[1], false, (ClassLoader) entry[0]);
        instrumentation.redefineClasses(new ClassDefinition(klass, Files.readAllBytes(file.toPath())));
        log.info("Reloaded class {}", klass.getName());
        for (ClassEventListener listener : listeners) {
          listener.onClassEvent(1, klass);
        }
      } catch (Throwable e) {
        log.error("Could not reload " + entry[1], e);
      }
    }
  }

  private static String key(ClassLoader loader, String className) {
    return System.identityHashCode(loader) + ":" + className;
  }
}
