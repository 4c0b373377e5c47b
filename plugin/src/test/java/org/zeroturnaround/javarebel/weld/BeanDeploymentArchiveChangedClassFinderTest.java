/*
 * Checks that BeanDeploymentArchiveChangedClassFinder reports the classes that are new to an
 * archive or whose class files changed after init(), reports a beans.xml whose enablements differ,
 * and reports nothing when the same comparison is repeated. Archives, beans.xml objects and the
 * resource loader are dynamic proxies that answer each method from a map keyed by method name.
 */
package org.zeroturnaround.javarebel.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.junit.Test;

public class BeanDeploymentArchiveChangedClassFinderTest {

  /** An object of the given types whose methods return the answer stored under their name. */
  private static Object answering(final Map<String, Object> answers, Class<?>... types) {
    // Identity-based equals and hashCode let a proxy serve as a map key. classForName loads real
    // classes so the finder can return Class objects. Any other method returns the answer stored
    // under its name, or null when there is none.
    return Proxy.newProxyInstance(types[0].getClassLoader(), types, (proxy, method, args) -> {
      if (method.getName().equals("hashCode")) {
        return System.identityHashCode(proxy);
      }
      if (method.getName().equals("equals")) {
        return proxy == args[0];
      }
      if (method.getName().equals("classForName")) {
        return Class.forName((String) args[0]);
      }
      return answers.get(method.getName());
    });
  }

  private static BeansXml beansXml(List<String> alternatives) {
    Map<String, Object> answers = new HashMap<String, Object>();
    answers.put("jrGetEnabledAlternativeClasses", alternatives);
    answers.put("jrGetEnabledAlternativeStereotypes", Collections.emptyList());
    answers.put("jrGetEnabledDecorators", Collections.emptyList());
    answers.put("jrGetEnabledInterceptors", Collections.emptyList());
    return (BeansXml) answering(answers, BeansXml.class, JrBeansXml.class);
  }

  @Test
  public void newAndModifiedClassesAndOtherEnablementsCountUntilTheNextComparison() throws Exception {
    // Integer's class file is dated 10 seconds before init() and String's is written 20 ms after
    // it, so only String counts as modified. Long appears in the found list but not in the
    // deployed archive, so it counts as new.
    File root = Files.createTempDirectory("classes").toFile();
    new File(root, "java/lang").mkdirs();
    File unchanged = new File(root, "java/lang/Integer.class");
    Files.write(unchanged.toPath(), new byte[0]);
    unchanged.setLastModified(System.currentTimeMillis() - 10000);
    BeanDeploymentArchiveChangedClassFinder.init();
    Thread.sleep(20);
    Files.write(new File(root, "java/lang/String.class").toPath(), new byte[0]);

    Map<String, Object> deployed = new HashMap<String, Object>();
    deployed.put("getBeanClasses", Arrays.asList("java.lang.String", "java.lang.Integer"));
    deployed.put("getBeansXml", beansXml(Collections.<String>emptyList()));
    BeanDeploymentArchive archive = (BeanDeploymentArchive) answering(deployed, BeanDeploymentArchive.class);
    ResourceLoader loader = (ResourceLoader) answering(null, ResourceLoader.class);
    List<String> found = Arrays.asList("java.lang.String", "java.lang.Integer", "java.lang.Long");

    // The new beans.xml enables an alternative that the deployed one lacks, so the beans.xml
    // counts as changed.
    BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.findChanges(archive, found,
        beansXml(Arrays.asList("a.Alternative")), Collections.singleton(root), loader);
    assertEquals(new HashSet<Class<?>>(Arrays.asList(String.class, Long.class)), changes.getAllClasses());
    assertTrue(changes.isBeansXmlChanged());

    // The inputs are the same as before, and the test expects the previous comparison to have
    // become the baseline, so nothing is reported.
    Thread.sleep(20);
    changes = BeanDeploymentArchiveChangedClassFinder.findChanges(archive, found,
        beansXml(Arrays.asList("a.Alternative")), Collections.singleton(root), loader);
    assertTrue(changes.getAllClasses().isEmpty());
    assertFalse(changes.isBeansXmlChanged());
  }
}
