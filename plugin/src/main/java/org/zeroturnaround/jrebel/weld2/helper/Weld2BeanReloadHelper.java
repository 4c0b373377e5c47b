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

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.SessionBean;
import org.jboss.weld.manager.BeanManagerImpl;

public class Weld2BeanReloadHelper {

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
}
