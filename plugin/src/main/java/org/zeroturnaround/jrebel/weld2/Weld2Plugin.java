/* The plug-in's start class: the agent calls preinit() at JVM start, and it registers every class processor. */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractDiscoveryStrategyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BasicInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanArchiveBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeansXmlImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileSystemBeanArchiveHandlerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldInitialListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldStartupCBP;
import org.zeroturnaround.jrebel.weld2.weblogic.cbp.CDIUtilsCBP;

public class Weld2Plugin implements Plugin {

  public void preinit() {
    // Classes are named as strings, so the Weld classes and the CDIUtils class need not be
    // loadable from here.
    IntegrationFactory f = IntegrationFactory.getInstance();
    // Adds JrBeanDeployer, which fires the events of a single bean.
    f.addIntegrationProcessor("org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
    // Adds JrDiscoveryStrategy, which runs discovery again for a rescan.
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.AbstractDiscoveryStrategy", new AbstractDiscoveryStrategyCBP());
    f.addIntegrationProcessor("org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", new AfterBeanDiscoveryImplCBP());
    // Adds JrBeanArchiveBuilder, which collects the roots that FileSystemBeanArchiveHandlerCBP
    // records.
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder", new BeanArchiveBuilderCBP());
    // Adds JrBeanDeployerEnvironment, which can narrow a deployment to the changed classes.
    f.addIntegrationProcessor("org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
    // Adds JrBeanManagerImpl: reinjectable instances, interceptor and decorator maps, and cache
    // clearing.
    f.addIntegrationProcessor("org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImplCBP());
    // Adds JrBeansXml, whose enabled-class lists the changed class finder compares.
    f.addIntegrationProcessor("org.jboss.weld.metadata.BeansXmlImpl", new BeansXmlImplCBP());
    f.addIntegrationProcessor("com.oracle.injection.integration.CDIUtils", new CDIUtilsCBP());
    // Adds JrWeldBootstrap, including the rescan.
    f.addIntegrationProcessor("org.jboss.weld.bootstrap.WeldStartup", new WeldStartupCBP());
    f.addIntegrationProcessor("org.jboss.weld.servlet.WeldInitialListener", new WeldInitialListenerCBP());
    // Makes each archive remember its discovery and accept a new beans.xml.
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive", new WeldBeanDeploymentArchiveCBP());
    // Records each root the file system scanner handles.
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler", new FileSystemBeanArchiveHandlerCBP());
    // Makes managed beans reloadable and reinjectable after class reloads.
    f.addIntegrationProcessor("org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
    // Records instances injected outside any bean, for later reinjection.
    f.addIntegrationProcessor("org.jboss.weld.injection.producer.BasicInjectionTarget", new BasicInjectionTargetCBP());
  }
}
