/* A Weld bean that can be rebuilt after its class was reloaded, and its live instances reinjected. */
package org.jboss.weld.bootstrap;

public interface JrReloadable {

  boolean jrIsDirty();

  void jrReload();

  void jrReinject();
}
