/*
 * Fills the bean manager's reload bookkeeping: which bean classes each interceptor intercepts and the
 * interceptor model registry key of each bean class, and which beans each decorator decorates.
 */
package org.zeroturnaround.jrebel.weld2.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.Decorator;

import org.jboss.weld.interceptor.spi.metadata.InterceptorClassMetadata;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;

public class BeanManagerImplUtil {

  /** beanType is the interceptor model registry key: the bean's annotated type. */
  public static void registerInterceptorModel(Object beanType, InterceptionModel model, Map beansByInterceptorClassName,
      Map interceptorRegistryKeyByInterceptorClassName) {
    Class<?> beanClass = ((AnnotatedType<?>) beanType).getJavaClass();
    interceptorRegistryKeyByInterceptorClassName.put(beanClass, beanType);
    for (InterceptorClassMetadata<?> interceptor : model.getAllInterceptors()) {
      synchronized (beansByInterceptorClassName) {
        Set<Class<?>> beans = (Set<Class<?>>) beansByInterceptorClassName.get(interceptor.getJavaClass().getName());
        if (beans == null) {
          beans = new HashSet<Class<?>>();
          beansByInterceptorClassName.put(interceptor.getJavaClass().getName(), beans);
        }
        beans.add(beanClass);
      }
    }
  }

  public static void registerDecorators(Bean bean, List decorators, Map beansByDecoratorClass) {
    for (Object decorator : decorators) {
      Class<?> decoratorClass = ((Decorator<?>) decorator).getBeanClass();
      synchronized (beansByDecoratorClass) {
        Set<Bean<?>> beans = (Set<Bean<?>>) beansByDecoratorClass.get(decoratorClass);
        if (beans == null) {
          beans = new HashSet<Bean<?>>();
          beansByDecoratorClass.put(decoratorClass, beans);
        }
        beans.add(bean);
      }
    }
  }
}
