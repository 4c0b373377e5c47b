/*
 * Stand-in for WebLogic's CDI scanning helper: which classes of an application carry CDI annotations,
 * as told by the application's class info finder.
 */
package com.oracle.injection.integration;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import weblogic.application.utils.annotation.ClassInfoFinder;

public class CDIUtils {

  /** Bean-defining annotations: any of them makes an implicit bean archive. */
  static final String[] CDI_ENABLING_ANNOTATIONS = {
      "javax.enterprise.context.ApplicationScoped", "javax.enterprise.context.SessionScoped",
      "javax.enterprise.context.ConversationScoped", "javax.enterprise.context.RequestScoped",
      "javax.enterprise.context.Dependent", "javax.enterprise.inject.Model", "javax.decorator.Decorator",
      "javax.interceptor.Interceptor", "javax.enterprise.inject.Stereotype"};

  /** Class name to its CDI annotations, for the classes of the archives that have any. */
  public static Map<String, List<String>> getCDIAnnotatedClassNames(Collection<URI> uris, ClassInfoFinder finder, ClassLoader loader) {
    return getCDIAnnotationInfo(uris, finder, loader);
  }

  public static boolean hasCDIEnablingAnnotations(Collection<URI> uris, ClassInfoFinder finder, ClassLoader loader) {
    return finder.hasAnnotatedClasses(CDI_ENABLING_ANNOTATIONS);
  }

  public static Map<String, List<String>> getCDIAnnotationInfo(Collection<URI> uris, ClassInfoFinder finder, ClassLoader loader) {
    return finder.getAnnotatedClasses(CDI_ENABLING_ANNOTATIONS);
  }
}
