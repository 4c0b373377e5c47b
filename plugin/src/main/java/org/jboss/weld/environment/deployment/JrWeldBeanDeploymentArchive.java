/* What WeldBeanDeploymentArchiveCBP adds to Weld's archive: the discovery that produced it. */
package org.jboss.weld.environment.deployment;

public interface JrWeldBeanDeploymentArchive {

  void setDiscoveryStrategy(JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder);

  JrDiscoveryStrategy jrGetDiscoveryStrategy();

  JrBeanArchiveBuilder jrGetBeanArchiveBuilder();
}
