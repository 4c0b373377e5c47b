/*
 * Stand-in for the agent SDK's rebel.xml integration: reads the rebel.xml of an archive root (a
 * directory holding rebel.xml or WEB-INF/classes/rebel.xml, or a jar holding rebel.xml).
 * Class-path sources are the <dir name="..."/> elements under <classpath>, web sources those under
 * <web>. A root without rebel.xml gives null.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RebelXmlIntegration {

  public RebelSource[] getRebelClassPathSources(File root) {
    return getSources(root, "classpath");
  }

  public RebelSource[] getRebelWebSources(File root) {
    return getSources(root, "web");
  }

  private RebelSource[] getSources(File root, String section) {
    Document doc = read(root);
    if (doc == null) {
      return null;
    }
    List<RebelSource> sources = new ArrayList<RebelSource>();
    NodeList sections = doc.getElementsByTagName(section);
    for (int i = 0; i < sections.getLength(); i++) {
      NodeList dirs = ((Element) sections.item(i)).getElementsByTagName("dir");
      for (int j = 0; j < dirs.getLength(); j++) {
        sources.add(new RebelSource(new File(((Element) dirs.item(j)).getAttribute("name"))));
      }
    }
    return sources.toArray(new RebelSource[0]);
  }

  private static Document read(File root) {
    try {
      if (root.isDirectory()) {
        for (String name : new String[]{"rebel.xml", "WEB-INF/classes/rebel.xml"}) {
          File f = new File(root, name);
          if (f.isFile()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
          }
        }
      } else if (root.isFile()) {
        try (ZipFile zip = new ZipFile(root)) {
          if (zip.getEntry("rebel.xml") != null) {
            try (InputStream in = zip.getInputStream(zip.getEntry("rebel.xml"))) {
              return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
          }
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("Agent").error("Could not read rebel.xml of " + root, e);
    }
    return null;
  }
}
