/* What AbstractDiscoveryStrategyCBP adds to Weld's discovery strategy: discovery run again. */
package org.jboss.weld.environment.deployment;

import java.util.Set;

import org.jboss.weld.resources.spi.ResourceLoader;

public interface JrDiscoveryStrategy {

  /** The archives found by running discovery again, without linking them to this strategy. */
  Set jrPerformDiscovery();

  ResourceLoader jrGetResourceLoader();
}
