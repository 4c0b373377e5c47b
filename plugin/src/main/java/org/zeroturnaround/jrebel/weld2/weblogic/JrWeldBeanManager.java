/* WebLogic's bean manager as the WebLogic side hands it in: injects an existing instance again. */
package org.zeroturnaround.jrebel.weld2.weblogic;

import javax.enterprise.context.spi.CreationalContext;

public interface JrWeldBeanManager {

  void jrReinject(Object instance, CreationalContext creationalContext);
}
