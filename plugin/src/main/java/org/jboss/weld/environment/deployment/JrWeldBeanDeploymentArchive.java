/* What WeldBeanDeploymentArchiveCBP adds to Weld's archive: the discovery that produced it. */
package org.jboss.weld.environment.deployment;

public interface JrWeldBeanDeploymentArchive {

  void setDiscoveryStrategy(JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder);

  JrDiscoveryStrategy jrGetDiscoveryStrategy();

  JrBeanArchiveBuilder jrGetBeanArchiveBuilder();

  /** Replaces the beans.xml the archive reports, after a rescan found it changed. */
  void jrSetBeansXml(org.jboss.weld.bootstrap.spi.BeansXml beansXml);

  void jrAddBeanClass(String className);
}
