/* What BeanArchiveBuilderCBP adds to Weld's bean archive builder: the files its scan found. */
package org.jboss.weld.environment.deployment;

import java.io.File;
import java.util.Collection;

public interface JrBeanArchiveBuilder {

  void jrAddScanned(File file);

  Collection jrGetScanned();
}
