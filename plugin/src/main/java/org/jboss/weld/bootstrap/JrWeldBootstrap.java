/* What WeldStartupCBP adds to Weld's startup: its deployment, its archive mapping and a rescan. */
package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;

public interface JrWeldBootstrap {

  Deployment jrGetDeployment();

  Map<BeanDeploymentArchive, BeanDeployment> jrGetBdMap();

  /** Discovers the bean archives again and deploys what is new or changed. */
  void jrRescan();
}
