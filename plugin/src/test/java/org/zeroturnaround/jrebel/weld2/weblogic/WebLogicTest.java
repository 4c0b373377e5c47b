/*
 * Exercises the WebLogic integration in two ways. The first is CDI scanning of an archive root
 * whose rebel.xml names class directories. The second is the WLUtils helpers that turn rebel.xml
 * into sources, redirect beans.xml URLs and append rebel classes to archive entries. Each test
 * writes archive roots and compiles classes into temporary directories with the system Java
 * compiler, so it needs a JDK rather than a bare runtime.
 */
package org.zeroturnaround.jrebel.weld2.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelSource;

import com.oracle.injection.integration.CDIUtils;

import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.application.utils.annotation.ClassInfoFinderFactory;
import weblogic.utils.classloaders.MultiClassFinder;

public class WebLogicTest {

  /** An archive root whose rebel.xml names the given class-path and web directories. */
  private static File archive(File[] classpath, File web) throws Exception {
    File root = Files.createTempDirectory("archive").toFile();
    // Class-path directories are written in the order given, which the second test relies on when
    // it lists src before classes. The web directory is linked at target "/".
    StringBuilder xml = new StringBuilder("<application><classpath>");
    for (File dir : classpath) {
      xml.append("<dir name=\"").append(dir).append("\"/>");
    }
    xml.append("</classpath><web><link target=\"/\"><dir name=\"").append(web).append("\"/></link></web></application>");
    Files.write(new File(root, "rebel.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    return root;
  }

  private static void compile(File dir, String name, String body) throws Exception {
    File source = new File(Files.createTempDirectory("src").toFile(), name + ".java");
    Files.write(source.toPath(), body.getBytes(StandardCharsets.UTF_8));
    // run returns 0 on success. The sources have no package, so each class file lands directly in
    // dir.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
  }

  @Test
  public void cdiScanningAlsoReportsTheRebelXmlDirectoriesAndRescansThem() throws Exception {
    File classes = Files.createTempDirectory("classes").toFile();
    compile(classes, "Plain", "public class Plain {}");
    File root = archive(new File[]{classes}, classes);
    // The finder wraps an empty MultiClassFinder, so the classes it reports come from the
    // rebel.xml directories.
    ClassInfoFinder archiveFinder = ClassInfoFinderFactory.FACTORY.newInstance(ClassInfoFinderFactory.FACTORY.createParams(new MultiClassFinder()));

    Collection<URI> uris = new ArrayList<URI>(Collections.singleton(root.toURI()));
    // Only Plain exists so far, and it has no bean-defining annotation.
    assertFalse(CDIUtils.hasCDIEnablingAnnotations(uris, archiveFinder, null));

    compile(classes, "Scoped", "@javax.enterprise.context.ApplicationScoped public class Scoped {}");
    // A new mutable list is passed because the scan is expected to add the rebel.xml class
    // directory to it, which the assertion after the next call checks.
    uris = new ArrayList<URI>(Collections.singleton(root.toURI()));
    assertEquals(Arrays.asList("javax.enterprise.context.ApplicationScoped"),
        CDIUtils.getCDIAnnotatedClassNames(uris, archiveFinder, null).get("Scoped"));
    assertTrue(uris.contains(classes.toURI()));
    assertTrue(CDIUtils.hasCDIEnablingAnnotations(new ArrayList<URI>(Collections.singleton(root.toURI())), archiveFinder, null));

    // A second archive root naming the same directory still finds Scoped, so the directory is
    // scanned again for the new root.
    uris = new ArrayList<URI>(Collections.singleton(archive(new File[]{classes}, classes).toURI()));
    assertTrue(CDIUtils.getCDIAnnotatedClassNames(uris, archiveFinder, null).containsKey("Scoped"));
  }

  @Test
  public void rebelSourcesPreferClassDirectoriesAndAddTheirEntries() throws Exception {
    File classes = Files.createTempDirectory("classes").toFile();
    // src sits next to classes and holds no beans.xml, while classes does; rebel.xml lists src
    // first.
    File src = new File(classes.getParentFile(), classes.getName() + "src");
    src.mkdirs();
    File web = Files.createTempDirectory("web").toFile();
    new File(classes, "META-INF").mkdirs();
    Files.write(new File(classes, "META-INF/beans.xml").toPath(), new byte[0]);
    File root = archive(new File[]{src, classes}, web);

    // From a URI collection, only the class directory holding META-INF/beans.xml is returned even
    // though src comes first. An archive that names only src still gets src.
    assertEquals(Arrays.asList(classes), Arrays.asList(WLUtils.getRebelSources(Collections.singleton(root.toURI()))));
    assertEquals(Arrays.asList(src), Arrays.asList(WLUtils.getRebelSources(Collections.singleton(archive(new File[]{src}, web).toURI()))));
    // The single-URI form and the File[] form both return the two class-path directories.
    assertEquals(2, WLUtils.getRebelSources(root.toURI()).length);
    assertEquals(web, WLUtils.getRebelWebSources(new File[]{root})[0].getDir());
    RebelSource[] sources = WLUtils.getRebelSources(new File[]{root});

    URL original = new URL("file:/archive/META-INF/beans.xml");
    // A beans.xml URL is redirected to the rebel source that has META-INF/beans.xml. A source
    // without one returns the same URL object.
    assertEquals(new File(classes, "META-INF/beans.xml").toURI().toURL(), WLUtils.replaceBeansXML(original, sources));
    assertSame(original, WLUtils.replaceBeansXML(original, new RebelSource[]{new RebelSource(web)}));

    Iterator<ZipEntry> archiveEntries = Collections.singletonList(new ZipEntry("a/B.class")).iterator();
    // Outside enter() and exit() no companion is current, so the original iterator comes back
    // unchanged.
    assertSame(archiveEntries, WLUtils.appendRebelClasses(archiveEntries));
    JrInjectionArchiveCompanion companion = new JrInjectionArchiveCompanion(sources);
    companion.enter();
    try {
      List<String> names = new ArrayList<String>();
      for (Iterator<ZipEntry> it = WLUtils.appendRebelClasses(archiveEntries); it.hasNext();) {
        names.add(it.next().getName());
      }
      // Inside, the companion's sources add their directory entries, META-INF/ and its beans.xml,
      // ahead of the archive's own entry.
      assertEquals(Arrays.asList("META-INF/", "META-INF/beans.xml", "a/B.class"), names);
    } finally {
      companion.exit();
    }
  }
}
