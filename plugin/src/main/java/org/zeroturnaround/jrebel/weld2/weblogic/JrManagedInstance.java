/* An instance WebLogic's injection created, with what injected it; handed in by the WebLogic side. */
package org.zeroturnaround.jrebel.weld2.weblogic;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.InjectionTarget;

public interface JrManagedInstance {

  InjectionTarget<?> getInjectionTarget();

  CreationalContext getCreationalContext();
}
