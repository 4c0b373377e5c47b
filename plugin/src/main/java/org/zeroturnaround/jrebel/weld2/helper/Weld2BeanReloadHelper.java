/*
 * Finds the bean a bean manager already holds for a bean class and qualifiers, so that a rescan keeps
 * the deployed bean instead of building a second one. The beans of each bean manager are indexed by
 * bean class once and kept until cleanCache().
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.bootstrap.BeanDeployer;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveMapping;
import org.jboss.weld.bootstrap.JrBeanDeployerEnvironment;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.api.Environment;
import org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive;
import org.jboss.weld.injection.producer.InjectionTargetService;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.SessionBean;
import org.jboss.weld.manager.BeanManagerImpl;

public class Weld2BeanReloadHelper {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * The WeakHashMap lets a bean manager that is otherwise unreferenced drop its index. Each index
   * holds the beans present at the first lookup for that manager and is never updated, so beans
   * added later are missed until cleanCache() clears all indexes.
   */
  private static final Map<BeanManagerImpl, Map<Class<?>, List<Bean<?>>>> cache = new WeakHashMap<BeanManagerImpl, Map<Class<?>, List<Bean<?>>>>();

  public static ManagedBean<?> findMatchingExistingManagedBean(Class<?> beanClass, Set<Annotation> qualifiers, BeanManagerImpl manager) {
    return find(ManagedBean.class, beanClass, qualifiers, manager);
  }

  public static SessionBean<?> findMatchingExistingSessionBean(Class<?> beanClass, Set<Annotation> qualifiers, BeanManagerImpl manager) {
    return find(SessionBean.class, beanClass, qualifiers, manager);
  }

  private static synchronized <T> T find(Class<T> kind, Class<?> beanClass, Set<Annotation> qualifiers, BeanManagerImpl manager) {
    Map<Class<?>, List<Bean<?>>> byClass = cache.get(manager);
    if (byClass == null) {
      byClass = new HashMap<Class<?>, List<Bean<?>>>();
      for (Bean<?> bean : manager.getBeans()) {
        // Several beans can share one bean class, so each class maps to a list.
        byClass.computeIfAbsent(bean.getBeanClass(), k -> new ArrayList<Bean<?>>()).add(bean);
      }
      cache.put(manager, byClass);
    }
    List<Bean<?>> beans = byClass.get(beanClass);
    if (beans != null) {
      for (Bean<?> bean : beans) {
        if (kind.isInstance(bean) && bean.getQualifiers().equals(qualifiers)) {
          return kind.cast(bean);
        }
      }
    }
    return null;
  }

  public static synchronized void cleanCache() {
    cache.clear();
  }

  /**
   * Runs discovery again for each archive found by a discovery strategy and deploys the new and
   * changed classes of the archives that changed through Weld's own deployment steps.
   */
  public static void rescan(JrWeldBootstrap startup, Environment environment, BeanManagerImpl deploymentManager,
      BeanDeploymentArchiveMapping bdaMapping, Collection contexts) {
    // Each discovery strategy runs discovery at most once per rescan. Archives sharing a strategy
    // reuse its result, which is indexed by archive id.
    Map<JrDiscoveryStrategy, Map<String, WeldBeanDeploymentArchive>> rediscovered = new HashMap<JrDiscoveryStrategy, Map<String, WeldBeanDeploymentArchive>>();
    Map<BeanDeploymentArchive, BeanDeployment> bdMap = startup.jrGetBdMap();
    List<BeanDeployment> changed = new ArrayList<BeanDeployment>();
    for (Map.Entry<BeanDeploymentArchive, BeanDeployment> entry : bdMap.entrySet()) {
      // Only JrWeldBeanDeploymentArchive carries the discovery strategy and bean archive builder
      // needed to rediscover an archive, so other archives are left as deployed.
      if (!(entry.getKey() instanceof JrWeldBeanDeploymentArchive)) {
        continue;
      }
      JrWeldBeanDeploymentArchive archive = (JrWeldBeanDeploymentArchive) entry.getKey();
      JrDiscoveryStrategy strategy = archive.jrGetDiscoveryStrategy();
      if (strategy == null) {
        continue;
      }
      Map<String, WeldBeanDeploymentArchive> found = rediscovered.get(strategy);
      if (found == null) {
        found = new HashMap<String, WeldBeanDeploymentArchive>();
        for (Object o : strategy.jrPerformDiscovery()) {
          found.put(((WeldBeanDeploymentArchive) o).getId(), (WeldBeanDeploymentArchive) o);
        }
        rediscovered.put(strategy, found);
      }
      // Archives are matched by id. An archive the new discovery no longer finds is skipped, not
      // undeployed.
      WeldBeanDeploymentArchive fresh = found.get(entry.getKey().getId());
      if (fresh == null) {
        continue;
      }
      // Without a builder, the changed-class finder gets no scanned roots.
      Collection<File> roots = archive.jrGetBeanArchiveBuilder() == null ? Collections.<File>emptyList() : archive.jrGetBeanArchiveBuilder().jrGetScanned();
      BeanDeploymentArchiveChanges changes = BeanDeploymentArchiveChangedClassFinder.findChanges(entry.getKey(), fresh.getBeanClasses(),
          fresh.getBeansXml(), roots, strategy.jrGetResourceLoader());
      if (changes.isEmpty()) {
        continue;
      }
      log.info("Deploying changes of " + entry.getKey().getId() + ": {}", changes.getAllClasses());
      // The archive takes the new beans.xml before deployment starts, so createEnablement below
      // reads the new one.
      if (changes.isBeansXmlChanged()) {
        archive.jrSetBeansXml(fresh.getBeansXml());
      }
      List<String> names = new ArrayList<String>();
      for (Class<?> klass : changes.getAllClasses()) {
        names.add(klass.getName());
        // Only classes new to the archive are added to its bean class list. Every changed class,
        // new or modified, goes to the deployer by name.
        if (!entry.getKey().getBeanClasses().contains(klass.getName())) {
          archive.jrAddBeanClass(klass.getName());
        }
      }
      BeanDeployment bd = entry.getValue();
      // The changes are set on the deployer environment for the deploy steps below and set back to
      // null in the last loop. Disposer method data is reset before the classes are added again.
      JrBeanDeployerEnvironment env = (JrBeanDeployerEnvironment) bd.getBeanDeployer().getEnvironment();
      env.setBeanDeploymentArchiveChanges(changes);
      env.resetDisposerMethodData();
      bd.getBeanDeployer().addClasses(names);
      bd.createTypes();
      if (changes.isBeansXmlChanged()) {
        bd.createEnablement();
      }
      bd.getBeanDeployer().createClassBeans();
      changed.add(bd);
    }
    if (changed.isEmpty()) {
      return;
    }
    // This snapshot of each changed manager's beans is taken before deployBeans, so that after
    // AfterBeanDiscovery only the beans added by this rescan can be picked out.
    Set<Bean<?>> before = new HashSet<Bean<?>>();
    for (BeanDeployment bd : changed) {
      before.addAll(bd.getBeanManager().getBeans());
      bd.getBeanDeployer().processClassBeanAttributes();
      bd.getBeanDeployer().createProducersAndObservers();
    }
    // Each step runs for every changed deployment before the next step begins, so each phase sees
    // the results of the previous phase in all changed archives.
    for (BeanDeployment bd : changed) {
      bd.getBeanDeployer().processProducerAttributes();
      bd.getBeanDeployer().createNewBeans();
    }
    for (BeanDeployment bd : changed) {
      bd.deploySpecialized(environment);
    }
    for (BeanDeployment bd : changed) {
      bd.deployBeans(environment);
    }
    // AfterBeanDiscovery is fired once for the whole deployment, not once per changed archive.
    AfterBeanDiscoveryImpl.fire(deploymentManager, startup.jrGetDeployment(), bdaMapping, contexts);
    for (BeanDeployment bd : changed) {
      // removeAll against the snapshot leaves only the beans added in this rescan; for example, 10
      // beans before and 12 after leaves the 2 new ones.
      List<Bean<?>> added = new ArrayList<Bean<?>>(bd.getBeanManager().getBeans());
      added.removeAll(before);
      bd.getBeanDeployer().doAfterBeanDiscovery(added);
    }
    for (BeanDeployment bd : changed) {
      bd.getBeanManager().getServices().get(InjectionTargetService.class).initialize();
    }
    // Resolver caches are cleared in every bean manager of the deployment, not only the changed
    // ones, so lookups from unchanged archives resolve against the new beans too.
    for (BeanDeployment bd : bdMap.values()) {
      ((JrBeanManagerImpl) bd.getBeanManager()).jrClearResolverCaches();
    }
    // Clearing the changes here means later deployment work on these deployers runs without them.
    for (BeanDeployment bd : changed) {
      ((JrBeanDeployerEnvironment) bd.getBeanDeployer().getEnvironment()).setBeanDeploymentArchiveChanges(null);
      bd.getBeanDeployer().cleanup();
    }
  }
}
