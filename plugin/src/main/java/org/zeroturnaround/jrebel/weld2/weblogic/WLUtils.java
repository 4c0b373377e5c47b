/*
 * Static helpers that connect WebLogic's Weld archive handling to JRebel's rebel.xml sources. They
 * pick a beans.xml from a source directory, add entries found by walking source directories to an
 * archive's ZipEntry iterator, and gather RebelSource arrays or plain directories for archive
 * roots and file URIs. Apart from the logger they share no state. The one-argument
 * appendRebelClasses takes its sources from JrInjectionArchiveCompanion, and only while its
 * monitor is active.
 */
package org.zeroturnaround.jrebel.weld2.weblogic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.util.MergedSetIterator;

public class WLUtils {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * Sources are tried in array order, so the first directory source that has an existing
   * META-INF/beans.xml and accepts that path wins, returned as a file URL. A MalformedURLException
   * is logged and the search moves on to the next source. If nothing matches, the archive's own
   * URL comes back unchanged.
   */
  public static URL replaceBeansXML(URL originalBeansXML, RebelSource[] rebelSources) {
    if (rebelSources == null) {
      log.error("rebelSources is null", new IllegalArgumentException());

      return originalBeansXML;
    }

    for (RebelSource source : rebelSources) {
      if (source.isDir() && source.getDir().exists()) {
        File f = new File(new File(source.getDir(), "META-INF"), "beans.xml");

        if (f.exists() && source.acceptPath("META-INF/beans.xml")) {
          try {
            return f.toURI().toURL();
          } catch (MalformedURLException e) {
            log.errorEcho(e);
          }
        }
      }
    }

    return originalBeansXML;
  }

  /**
   * While no monitor is active the archive iterator passes through untouched, so archive scanning
   * sees only the archive's own entries.
   */
  public static Iterator<ZipEntry> appendRebelClasses(Iterator<ZipEntry> original) {
    if (JrInjectionArchiveCompanion.isMonitorActive()) {
      return appendRebelClasses(original, JrInjectionArchiveCompanion.getCompanion().getRebelSources());
    } else {
      return original;
    }
  }

  /**
   * Only directory sources are walked; any other source adds nothing. Null or empty sources, or
   * directories that yield no entries, give back the original iterator itself. Otherwise the
   * collected entries are combined with it by MergedSetIterator using a comparator on entry names.
   */
  public static Iterator<ZipEntry> appendRebelClasses(Iterator<ZipEntry> original, RebelSource[] rebelSources) {
    if (rebelSources == null || rebelSources.length == 0) {
      return original;
    }

    List<ZipEntry> list = new ArrayList<ZipEntry>();

    for (RebelSource source : rebelSources) {
      if (source.isDir()) {
        traverseDir(list, source.getDir(), "");
      }
    }

    if (!list.isEmpty()) {
      return new MergedSetIterator(list.iterator(), original, new Comparator<ZipEntry>() {
        public int compare(ZipEntry e1, ZipEntry e2) {
          return e1.getName().compareTo(e2.getName());
        }
      });
    }

    return original;
  }

  /**
   * Builds names relative to the source root with "/" separators, as archive entries have. Each
   * directory adds its own entry with a trailing "/" before its contents. Example: a root holding
   * com/Foo.class gives "com/" and then "com/Foo.class".
   */
  private static void traverseDir(List<ZipEntry> entries, File dir, String prefix) {
    File[] files = dir.listFiles();
    // Missing or unreadable directory
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        // At the top level the prefix is empty, so names get no leading "/".
        String newPrefix = (prefix.length() == 0 ? "" : prefix + "/") + file.getName();

        entries.add(new ZipEntry(newPrefix + "/"));

        traverseDir(entries, file, newPrefix);
      } else {
        entries.add(new ZipEntry((prefix.length() == 0 ? "" : prefix + "/") + file.getName()));
      }
    }
  }

  /**
   * Collects the web sources of every root into one flat array, keeping root order. A root for
   * which the integration returns null adds nothing. A null array throws on the length check.
   */
  public static RebelSource[] getRebelWebSources(File[] archiveRoots) {
    if (archiveRoots.length == 0) {
      return new RebelSource[0];
    }

    List<RebelSource> sources = new ArrayList<RebelSource>();

    for (File root : archiveRoots) {
      RebelSource[] rootSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(root);

      if (rootSources != null) {
        for (RebelSource s : rootSources) {
          sources.add(s);
        }
      }
    }

    return sources.toArray(new RebelSource[sources.size()]);
  }

  /**
   * Same as the web variant, but asks for class-path sources of each root.
   */
  public static RebelSource[] getRebelSources(File[] archiveRoots) {
    if (archiveRoots.length == 0) {
      return new RebelSource[0];
    }

    List<RebelSource> sources = new ArrayList<RebelSource>();

    for (File root : archiveRoots) {
      RebelSource[] rootSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);

      if (rootSources != null) {
        for (RebelSource s : rootSources) {
          sources.add(s);
        }
      }
    }

    return sources.toArray(new RebelSource[sources.size()]);
  }

  /**
   * Keeps only directory sources and returns their directories. An array of null sources gives an
   * empty result.
   */
  public static File[] getRebelSources(URI path) {
    List<File> sources = new ArrayList<File>();

    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(ResourceUtils.getFile(path));

    if (rebelSources != null) {
      for (RebelSource rebelSource : rebelSources) {
        if (rebelSource.isDir()) {
          sources.add(rebelSource.getDir());
        }
      }
    }

    return sources.toArray(new File[sources.size()]);
  }

  /**
   * Only URIs with the "file" scheme are looked at. A HashSet removes duplicates across paths, so
   * the order of the result is not fixed. A null collection gives an empty array. The stopwatch is
   * stopped in finally, so the time is recorded even when an exception is thrown.
   */
  public static File[] getRebelSources(Collection<URI> paths) {
    StopWatch sw = log.createStopWatch("WLUtils#getRebelSources");
    try {
      Set<File> sources = new HashSet<File>();
      RebelXmlIntegration instance = RebelXmlIntegrationFactory.getInstance();

      if (paths != null) {
        for (URI path : paths) {
          if ("file".equals(path.getScheme())) {
            RebelSource[] rebelSources = instance.getRebelClassPathSources(ResourceUtils.getFile(path));

            if (rebelSources != null) {
              // Prefer directories whose names don't end in "src"; fall back to all directories otherwise
              Set<File> allSources = new HashSet<File>();
              Set<File> smartSources = new HashSet<File>();
              for (RebelSource rebelSource : rebelSources) {
                if (rebelSource.isDir()) {
                  allSources.add(rebelSource.getDir());
                  // Example: directories "classes" and "src" give only "classes", and "src" is
                  // logged as excluded. If the only directory is "src", it is used anyway.
                  if (!rebelSource.getDir().getName().endsWith("src")) {
                    smartSources.add(rebelSource.getDir());
                  }
                }
              }
              if (smartSources.size() > 0) {
                sources.addAll(smartSources);
                allSources.removeAll(smartSources);
                if (allSources.size() > 0) {
                  log.info("Will exclude paths {} from weld class scanning, they probably don't include classes", allSources);
                }
              } else {
                sources.addAll(allSources);
              }
            }
          }
        }
      }

      return sources.toArray(new File[sources.size()]);
    } finally {
      sw.stop();
    }
  }
}
