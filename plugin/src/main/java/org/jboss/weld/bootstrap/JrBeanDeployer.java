/* What AbstractBeanDeployerCBP adds to Weld's bean deployer: the bean events of one bean. */
package org.jboss.weld.bootstrap;

import org.jboss.weld.bean.RIBean;

public interface JrBeanDeployer {

  void fireBeanEvents(RIBean<?> bean);
}
