/* Stand-in for WebLogic's class finder over several finders. */
package weblogic.utils.classloaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiClassFinder {

  private final List<DirectoryClassFinder> finders = new ArrayList<DirectoryClassFinder>();

  public void addFinder(DirectoryClassFinder finder) {
    finders.add(finder);
  }

  /** The class files of all finders, read anew on each call. */
  public List<File> getClassFiles() {
    List<File> files = new ArrayList<File>();
    for (DirectoryClassFinder finder : finders) {
      finder.collectClassFiles(files);
    }
    return files;
  }
}
