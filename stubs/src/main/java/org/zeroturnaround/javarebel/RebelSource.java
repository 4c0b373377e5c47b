/* Stand-in for the agent SDK's rebel.xml source: a directory named in rebel.xml. */
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {

  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public boolean isDir() {
    return dir.isDirectory();
  }

  public File getDir() {
    return dir;
  }

  /** Paths are accepted when the file exists under the directory. */
  public boolean acceptPath(String path) {
    return new File(dir, path).exists();
  }

  public String toString() {
    return dir.toString();
  }
}
