/* Stand-in for the agent SDK's resource helper. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URI;

public class ResourceUtils {

  /** The local file of a file: URI (jar:file:...!/ gives the jar), or null for other schemes. */
  public static File getFile(URI uri) {
    String s = uri.toString();
    if (s.startsWith("jar:")) {
      s = s.substring(4, s.indexOf("!/") < 0 ? s.length() : s.indexOf("!/"));
    }
    return s.startsWith("file:") ? new File(URI.create(s)) : null;
  }
}
