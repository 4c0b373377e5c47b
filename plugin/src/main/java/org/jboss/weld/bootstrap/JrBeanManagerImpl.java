/* What BeanManagerImplCBP adds to Weld's bean manager: reload bookkeeping and cache clearing. */
package org.jboss.weld.bootstrap;

import java.util.List;
import java.util.Map;

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.interceptor.spi.model.InterceptionModel;

public interface JrBeanManagerImpl {

  /** Instances Weld injected outside any context, reinjected when their class is reloaded. */
  List getReinjectableJCDIs();

  void jrClearResolverCaches();

  void jrClearInterceptorModelRegistry(Class key);

  void registerInterceptorModel(Object beanType, InterceptionModel model);

  void registerDecorators(Bean bean, List decorators);

  /** Interceptor class name to the beans it intercepts. */
  Map getBeansByInterceptorClassName();

  /** Decorator class to the beans it decorates. */
  Map getBeansByDecoratorClass();
}
