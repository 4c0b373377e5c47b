/* Stand-in for the agent SDK's request listener helper. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  /** Wraps the listener so that each call runs with the context class loader current at binding. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) {
        ClassLoader old = swap(loader);
        try {
          return listener.rawRequest(context, request, response);
        } finally {
          swap(old);
        }
      }

      public void beforeRequest() {
        ClassLoader old = swap(loader);
        try {
          listener.beforeRequest();
        } finally {
          swap(old);
        }
      }

      public void requestFinally() {
        ClassLoader old = swap(loader);
        try {
          listener.requestFinally();
        } finally {
          swap(old);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }

  private static ClassLoader swap(ClassLoader loader) {
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    return old;
  }
}
