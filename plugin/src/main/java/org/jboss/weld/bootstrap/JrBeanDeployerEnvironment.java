/* What BeanDeployerEnvironmentCBP adds to Weld's bean deployer environment. */
package org.jboss.weld.bootstrap;

import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;

public interface JrBeanDeployerEnvironment {

  void resetDisposerMethodData();

  /** Narrows the annotated types deployed next to the changed classes; null deploys all. */
  void setBeanDeploymentArchiveChanges(BeanDeploymentArchiveChanges changes);
}
