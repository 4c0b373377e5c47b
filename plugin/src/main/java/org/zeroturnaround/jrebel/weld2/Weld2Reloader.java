/*
 * Reloads Weld 2 CDI beans while the application runs, driven by the servlet request cycle. The
 * reloader is a Weld service tied to one bootstrap; addRequestListener gives it a bean manager and
 * hooks it into a servlet context, after which rawRequest runs a throttled bootstrap rescan and
 * beforeRequest reloads and reinjects beans that markDirty queued. Both paths enter two named
 * monitors and switch fireEvents off, so code that checks isFireEvents or
 * isReloadingBeanDefinitions can tell a reload is under way. On WebLogic, a managed-instance map
 * supplied by setter lets reinjection also reach session beans and instances whose classes
 * onClassEvent reported as reloaded.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployer;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.injection.producer.ejb.SessionBeanInjectionTarget;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.javarebel.weld.WeldFeatureFlags;
import org.zeroturnaround.javarebel.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;
import org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

/**
 * Weld 2 reloader
 * 
 */
public class Weld2Reloader implements Service, RequestListener, ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static final String WAS_EJBRELOADER_MONITOR = "websphere-servlet-reload-key";

  /**
   * Minimum gap in milliseconds between rescans, capped at 250: a configured check interval of
   * 2000 gives 250, while one of 100 stays 100.
   */
  private static final int CHECK_INTERVAL = Math.min(ConfigurationFactory.getInstance().getCheckInterval(), 250);

  /**
   * Stays null until addRequestListener sets it; rawRequest and beforeRequest do nothing while it
   * is null.
   */
  private volatile BeanManagerImpl beanManager;

  /**
   * Time in milliseconds at which the last rescan or reinjection ended; the initial zero lets the
   * first rescan pass the throttle at once.
   */
  private volatile long lastCheck = 0;

  /**
   * Set by markDirty and cleared at the end of beforeRequest, whether or not reinjection failed,
   * unless a bean was queued after the last drain.
   */
  private volatile boolean isDirty = false;

  /**
   * Guard that lets at most one thread run a rescan; threads that lose the compareAndSet skip the
   * rescan instead of waiting.
   */
  private final AtomicBoolean isRescanRunning = new AtomicBoolean(false);

  private final JrWeldBootstrap bootstrap;

  /**
   * Queue of reloadables waiting to be checked; every access locks on the list itself, and
   * getChangedBeans drains it.
   */
  private final List<JrReloadable> changedBeans = new ArrayList<JrReloadable>();

  public static final String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";

  /**
   * False while a rescan or reinjection runs, except around each single jrReinject call;
   * managedBeanChanged forces it to true temporarily.
   */
  private volatile boolean fireEvents = true;

  /**
   * Here we can store reloaded classes when weblogic server started
   */
  private final Set<Class<?>> reloadedClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  /**
   * Null unless setJrManagedInstanceMap was called; while null, reloaded classes are not recorded
   * and WebLogic reinjection is skipped.
   */
  private volatile Map<Object, JrManagedInstance> jrManagedInstanceMap;

  private volatile JrWeldBeanManager jrWeldBeanManager;

  /**
   * Registers with the reloader factory through WeakUtil.weak so that onClassEvent receives class
   * reload events.
   */
  public Weld2Reloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
    log.trace("Creating reloader {} with bootstrap {}", this, bootstrap);
    BeanDeploymentArchiveChangedClassFinder.init();
  }

  /**
   * The flag is set under the queue's lock together with the add, so beforeRequest cannot clear it
   * while the item stays queued.
   */
  public void markDirty(JrReloadable reloadable) {
    log.trace("Marking {} dirty, adding class {} to queue", this, reloadable.getClass().getName());
    synchronized (changedBeans) {
      changedBeans.add(reloadable);
      isDirty = true;
    }
  }

  /**
   * Does nothing if the bean manager is null or has no Weld2Reloader service; otherwise it stores
   * the bean manager, which activates both request hooks.
   */
  public static void addRequestListener(ServletContext sc, BeanManagerImpl beanManager) {
    if (beanManager != null) {
      Weld2Reloader reloader = beanManager.getServices().get(Weld2Reloader.class);
      if (reloader != null) {
        reloader.beanManager = beanManager;
        RequestIntegrationFactory.getInstance().addRequestListener((RebelServletContext) sc, RequestListenerUtil.bindContextClassLoader(reloader));
        log.trace("Associate reloader {} with servlet context {} and bean manager {}", reloader, sc, beanManager);
      }
    }
  }

  /**
   * Every raw request may trigger a rescan unless the scanning feature flag is on; doWeldRescan
   * itself applies the throttle.
   */
  public boolean rawRequest(Object context, Object request, Object response) {
    if (!WeldFeatureFlags.DISABLE_SCANNING && beanManager != null) {
      doWeldRescan(beanManager); // DO WELD RESCAN
    }
    return false;
  }

  /**
   * Perform rescanning
   *
   * @param beanManager the bean manager
   */
  public void doWeldRescan(BeanManagerImpl beanManager) {
    // check we are not interfering with too many requests
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      // For example, with CHECK_INTERVAL 250 and lastCheck 1000, a request at time 1200 returns
      // here, while one at 1250 goes on to rescan.
      log.trace("Interval not reached yet... skipping rescan processing");
      return;
    }

    // only one thread can pass here, others will be rejected
    if (isRescanRunning.compareAndSet(false, true)) {
      StopWatch sw = log.createStopWatch("WeldReScan");
      try {
        // do rescan and hopefully it's thread safe if it's not (Weld does some bad
        // experimental stuff) we will get all kinds of strange exceptions
        log.info("Rescanning starting {}", this);
        /*
         * We need before request, because when reloading is not active when
         * context is destroyed, meaning the beans are not reinjected
         */
        MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);

        // Holding this monitor is what isReloadingBeanDefinitions reports.
        MonitorUtil.enter(WAS_EJBRELOADER_MONITOR);

        // Events stay off for the whole rescan; the finally block switches them back on even if
        // jrRescan throws.
        fireEvents = false; // Do not fire events, Reloader will handle that
        bootstrap.jrRescan();
      } catch (Exception e) {
        log.error("Weld 2 rescanning failed with a fatal exception", e);
      } finally {
        sw.stop();
        log.info("Rescanning finished {}", this);
        // Monitors are exited in the reverse order of entering, and in finally so a failed rescan
        // never leaves them held.
        MonitorUtil.exit(WAS_EJBRELOADER_MONITOR);
        /*
         * We need before request, because when reloading is not active when context
         * is destroyed, meaning the beans are not reinjected
         */
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);

        fireEvents = true;

        // release the rescan
        isRescanRunning.set(false);
        // The helper cache is cleared after every rescan attempt, successful or not.
        Weld2BeanReloadHelper.cleanCache();
        // set last check only AFTER rescanning is done for better accuracy of measurements
        lastCheck = System.currentTimeMillis();
      }
    } else {
      log.info("Rescanning is already running... skipping");
    }
  }

  /**
   * Runs before each request but only acts when markDirty was called since the last run and a bean
   * manager is known.
   */
  public void beforeRequest() {
    if (isDirty && beanManager != null) {
      StopWatch sw = log.createStopWatch("WeldReInject");
      try {
        log.info("Changed classes detected... reloading existing instances");
        /*
         * We need before request, because when reloading is not active when
         * context is destroyed, meaning the beans are not reinjected
         */
        MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);

        MonitorUtil.enter(WAS_EJBRELOADER_MONITOR);
        fireEvents = false; // Do not fire events, Reloader will handle that

        // The cast assumes the stored bean manager is a JrBeanManagerImpl; a ClassCastException
        // would be caught and logged below.
        reloadExistingBeans((JrBeanManagerImpl) beanManager);
      } catch (Exception e) {
        log.error("Weld 2 Reloading failed with a fatal exception", e);
      } finally {
        sw.stop();
        log.info("Reloading finished");
        MonitorUtil.exit(WAS_EJBRELOADER_MONITOR);
        /*
         * We need before request, because when reloading is not active when
         * context is destroyed, meaning the beans are not reinjected
         */
        MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);

        fireEvents = true;

        // set last check only AFTER rescanning is done for better accuracy of measurements
        lastCheck = System.currentTimeMillis();
        // Clearing the flag here means a failed reinjection is not retried until markDirty is
        // called again; a bean queued after the last drain keeps it set.
        synchronized (changedBeans) {
          isDirty = !changedBeans.isEmpty();
        }
      }
    } else {
      log.trace("No changes detected.... not reloading instances");
    }
  }

  public void requestFinally() {}

  /**
   * In case of WebLogic server, if classes are used by EJB they need to be reloaded right after the reloading is finished.
   * 
   * So, we should keep track reloaded classes and when reinject is called, those classes needs to be reinjected with the JavaEE
   * session beans.
   */
  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // event type 1 is a class reload
    if (jrManagedInstanceMap != null && 1 == eventType) {
      // Only class reload events are recorded, and only on WebLogic; reloadExistingBeans clears
      // the set after each batch.
      reloadedClasses.add(klass);
    }

  }

  public int priority() {
    return -2;
  }

  /**
   * Drains the queue in batches until it is empty, so beans queued while a batch is processed are
   * handled in the same call.
   */
  private void reloadExistingBeans(JrBeanManagerImpl beanManager) {
    List<JrReloadable> beansToCheck;
    while (!(beansToCheck = getChangedBeans()).isEmpty()) {
      log.debug("Checking " + beansToCheck.size() + " beans for reload");

      List<JrReloadable> dirtyBeans = new ArrayList<JrReloadable>();
      for (JrReloadable item : beansToCheck) {
        // Queued items that report they are not dirty are dropped without reload or reinjection.
        if (item.jrIsDirty()) {
          log.debug("Reloading instance {}", item);
          item.jrReload();
          dirtyBeans.add(item);
        }
      }

      log.debug("Will re-inject " + dirtyBeans.size() + " beans");

      // Resolver caches are cleared after all reloads and before any reinjection, so injection
      // does not reuse lookups computed before the reload.
      beanManager.jrClearResolverCaches();

      // now do injections
      for (JrReloadable jrReloadable : dirtyBeans) {
        log.debug("Will re-inject bean instance '{}'", jrReloadable);
        try {
          // Events are enabled only around each single reinjection; a failing bean is logged and
          // the rest of the batch still gets reinjected.
          fireEvents = true; // enable all events while re-injection run
          jrReloadable.jrReinject();
        } catch (Exception e) {
          log.error("Reinject failed " + e, e);
        } finally {
          fireEvents = false; // while re-injection is run, we do not fire events
        }
      }

      if (jrManagedInstanceMap != null) {
        // A set copy gives fast contains checks while the managed-instance map is scanned.
        reinjectWeblogicBeans(new HashSet<JrReloadable>(dirtyBeans));
      }

      // Glassfish reinjection receives the bean classes of the dirty beans that are RIBeans.
      GlassfishUtil.reinjectInstances(beanManager, getBeanClasses(dirtyBeans));

      reloadedClasses.clear();
    }
  }

  /**
   * Reloadables that are not RIBeans are skipped, and duplicate classes collapse in the set.
   */
  private static Set<Class<?>> getBeanClasses(List<JrReloadable> reloadableBeans) {
    Set<Class<?>> beanClasses = new HashSet<Class<?>>();
    for (JrReloadable reloadableBean : reloadableBeans) {
      if (reloadableBean instanceof RIBean) {
        beanClasses.add(((RIBean<?>) reloadableBean).getBeanClass());
      }
    }
    return beanClasses;
  }

  private List<JrReloadable> getChangedBeans() {
    synchronized (changedBeans) {
      // Copying and clearing under one lock hands each queued item to exactly one batch; later
      // markDirty calls fill the next batch.
      List<JrReloadable> beans = new ArrayList<JrReloadable>(changedBeans);
      changedBeans.clear();
      return beans;
    }
  }

  /**
   * Scans a copy of the shared map so changes to it during reinjection do not disturb iteration.
   */
  private void reinjectWeblogicBeans(Set<JrReloadable> reloadableBeans) {
    /*
     * Collect all the classes which were changed and reinject all EJBs that use them.
     */
    Map<Object, JrManagedInstance> tempMap = new HashMap<Object, JrManagedInstance>(jrManagedInstanceMap);

    for (Map.Entry<Object, JrManagedInstance> entry : tempMap.entrySet()) {
      if (entry.getValue().getInjectionTarget() instanceof SessionBeanInjectionTarget) {
        SessionBeanInjectionTarget<Object> sbit = (SessionBeanInjectionTarget<Object>) entry.getValue().getInjectionTarget();
        Object bean = sbit.getBean();

        // Session bean targets are reinjected only when their bean was among the dirty beans of
        // this batch.
        if (bean instanceof JrReloadable && reloadableBeans.contains(bean)) {
          log.debug("Will re-inject WL bean '{}' instance '{}'", bean, sbit);
          sbit.inject(entry.getKey(), entry.getValue().getCreationalContext());
        }
      }
      else {
        // Other instances are matched by their exact runtime class, so a subclass of a reloaded
        // class is not reinjected here.
        Class<?> clazz = entry.getKey().getClass();

        if (reloadedClasses.contains(clazz)) {
          jrWeldBeanManager.jrReinject(entry.getKey(), entry.getValue().getCreationalContext());
        }
      }
    }
  }

  public void cleanup() {}

  public void setJrManagedInstanceMap(Map<Object, JrManagedInstance> jrManagedInstanceMap) {
    this.jrManagedInstanceMap = jrManagedInstanceMap;
  }

  public void setJrWeldBeanManager(JrWeldBeanManager jrWeldBeanManager) {
    this.jrWeldBeanManager = jrWeldBeanManager;
  }

  public boolean isRescanning() {
    return isRescanRunning.get();
  }

  public boolean isFireEvents() {
    return fireEvents;
  }

  public void setFireEvents(boolean fireEvents) {
    this.fireEvents = fireEvents;
  }

  /**
   * True while a rescan or a beforeRequest reinjection holds the monitor.
   */
  public boolean isReloadingBeanDefinitions() {
    return MonitorUtil.isActive(WAS_EJBRELOADER_MONITOR);
  }


  /**
   * 
   * Get {@link Weld2Reloader}
   * 
   * @param beanManager bean manager
   * @return {@link Weld2Reloader} instance if found
   */
  public static Weld2Reloader getInstance(BeanManager beanManager) {
    // Any other BeanManager implementation yields null.
    if (beanManager instanceof BeanManagerImpl) {
      return ((BeanManagerImpl) beanManager).getServices().get(Weld2Reloader.class);
    }
    return null;
  }

  /**
   * Managed bean changed, fires its bean events
   * 
   * @param mb managed bean
   */
  public static void managedBeanChanged(ManagedBean<?> mb) {
    // Fires the bean events of a changed managed bean in each deployment archive whose bean
    // manager is the bean's own.
    BeanManager beanManager = mb.getBeanManager();

    Weld2Reloader reloader = getInstance(beanManager);
    if (reloader == null) {
      return; // not ours or current reloader is not active
    }

    Deployment deployment = reloader.bootstrap.jrGetDeployment();
    for (BeanDeploymentArchive deploymentArchive : deployment.getBeanDeploymentArchives()) {
      Map<BeanDeploymentArchive, BeanDeployment> bdMap = reloader.bootstrap.jrGetBdMap();

      // The archive is assumed to be present in the bootstrap's map; a missing entry would throw
      // on the next call.
      BeanDeployment bd = bdMap.get(deploymentArchive);
      boolean fire = reloader.isFireEvents();

      // Events are forced on for the call and the previous setting is restored in finally, so an
      // ongoing rescan keeps events off afterwards.
      reloader.setFireEvents(true);
      try {
        // TODO use precise bean manager here!!!
        if (bd.getBeanManager() == beanManager) {
          ((JrBeanDeployer) bd.getBeanDeployer()).fireBeanEvents(mb);
        }
      } finally {
        reloader.setFireEvents(fire);
      }
    }
  }

}
