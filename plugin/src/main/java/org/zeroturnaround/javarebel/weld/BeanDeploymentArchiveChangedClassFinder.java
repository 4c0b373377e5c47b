/*
 * Finds what changed in a bean archive since it was last compared: class names that discovery did not
 * report before, classes whose class file under one of the archive's scanned roots was modified, and
 * a beans.xml that enables other alternatives, decorators or interceptors.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.resources.spi.ResourceLoader;

public class BeanDeploymentArchiveChangedClassFinder {

  /** Deployed archive to {known class names, time of last comparison, beans.xml values}. */
  private static final Map<BeanDeploymentArchive, Object[]> states = new WeakHashMap<BeanDeploymentArchive, Object[]>();
  private static volatile long startTime = System.currentTimeMillis();

  /** Class files modified after this moment count as changed for archives compared the first time. */
  public static void init() {
    startTime = System.currentTimeMillis();
  }

  public static synchronized BeanDeploymentArchiveChanges findChanges(BeanDeploymentArchive deployed, Collection<String> classNames,
      BeansXml beansXml, Collection<File> roots, ResourceLoader loader) {
    long now = System.currentTimeMillis();
    Object[] state = states.get(deployed);
    if (state == null) {
      state = new Object[]{new HashSet<String>(deployed.getBeanClasses()), startTime, beansXmlValues(deployed.getBeansXml())};
    }
    Set<String> known = (Set<String>) state[0];
    long since = (Long) state[1];
    Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
    for (String name : classNames) {
      if (!known.contains(name) || modifiedSince(name, roots, since)) {
        classes.add(loader.classForName(name));
      }
    }
    List<List> values = beansXmlValues(beansXml);
    boolean beansXmlChanged = !values.equals(state[2]);
    states.put(deployed, new Object[]{new HashSet<String>(classNames), now, values});
    return new BeanDeploymentArchiveChanges(classes, beansXmlChanged);
  }

  private static boolean modifiedSince(String className, Collection<File> roots, long since) {
    for (File root : roots) {
      File f = new File(root, className.replace('.', '/') + ".class");
      if (f.isFile()) {
        return f.lastModified() > since;
      }
    }
    return false;
  }

  private static List<List> beansXmlValues(BeansXml beansXml) {
    List<List> values = new ArrayList<List>();
    if (beansXml instanceof JrBeansXml) {
      JrBeansXml x = (JrBeansXml) beansXml;
      values.add(x.jrGetEnabledAlternativeClasses());
      values.add(x.jrGetEnabledAlternativeStereotypes());
      values.add(x.jrGetEnabledDecorators());
      values.add(x.jrGetEnabledInterceptors());
    }
    return values;
  }
}
