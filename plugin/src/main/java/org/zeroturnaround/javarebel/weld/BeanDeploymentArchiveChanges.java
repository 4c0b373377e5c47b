/* What a rescan found changed in one bean archive: new or modified classes, and a changed beans.xml. */
package org.zeroturnaround.javarebel.weld;

import java.util.Set;

public class BeanDeploymentArchiveChanges {

  private final Set<Class<?>> allClasses;
  private final boolean beansXmlChanged;

  public BeanDeploymentArchiveChanges(Set<Class<?>> allClasses, boolean beansXmlChanged) {
    this.allClasses = allClasses;
    this.beansXmlChanged = beansXmlChanged;
  }

  public Set<Class<?>> getAllClasses() {
    return allClasses;
  }

  public boolean isBeansXmlChanged() {
    return beansXmlChanged;
  }

  public boolean isEmpty() {
    return allClasses.isEmpty() && !beansXmlChanged;
  }
}
