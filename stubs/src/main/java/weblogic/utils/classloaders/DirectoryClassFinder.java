/* Stand-in for WebLogic's directory class finder: the .class files under one directory. */
package weblogic.utils.classloaders;

import java.io.File;
import java.util.List;

public class DirectoryClassFinder {

  private final File dir;

  public DirectoryClassFinder(File dir) {
    this.dir = dir;
  }

  void collectClassFiles(File from, List<File> into) {
    File[] files = from.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          collectClassFiles(f, into);
        } else if (f.getName().endsWith(".class")) {
          into.add(f);
        }
      }
    }
  }

  void collectClassFiles(List<File> into) {
    collectClassFiles(dir, into);
  }
}
