/* Stand-in for the agent SDK's request listener, called around every request of its servlet context. */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  /** Returns true when the listener has handled the request itself. */
  boolean rawRequest(Object context, Object request, Object response);

  void beforeRequest();

  void requestFinally();

  int priority();
}
