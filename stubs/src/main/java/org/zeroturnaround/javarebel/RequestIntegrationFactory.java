/*
 * Stand-in for the agent SDK's request integration. Listeners are kept per servlet context; the agent
 * makes Jetty's ServletHandler call before() and after() around each request it handles.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegrationFactory {

  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

  private final Map<Object, List<RequestListener>> listeners = new WeakHashMap<Object, List<RequestListener>>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
    listeners.computeIfAbsent(context, k -> new CopyOnWriteArrayList<RequestListener>()).add(listener);
  }

  private synchronized List<RequestListener> getListeners(Object context) {
    return listeners.get(context);
  }

  /** Returns true when a listener has handled the request, so the container must not. */
  public static boolean before(Object context, Object request, Object response) {
    ReloaderFactory.getInstance().checkForChanges();
    List<RequestListener> list = INSTANCE.getListeners(context);
    if (list != null) {
      for (RequestListener listener : list) {
        if (listener.rawRequest(context, request, response)) {
          return true;
        }
      }
      for (RequestListener listener : list) {
        listener.beforeRequest();
      }
    }
    return false;
  }

  public static void after(Object context) {
    List<RequestListener> list = INSTANCE.getListeners(context);
    if (list != null) {
      for (RequestListener listener : list) {
        listener.requestFinally();
      }
    }
  }
}
