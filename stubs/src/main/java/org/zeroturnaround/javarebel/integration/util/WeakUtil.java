/* Stand-in for the agent SDK's weak-reference helper. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {

  /** A listener that holds the given one weakly and does nothing once it is collected. */
  public static ClassEventListener weak(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }
}
