/* Stand-in for WebLogic's class info finder: which classes carry which annotations. */
package weblogic.application.utils.annotation;

import java.util.List;
import java.util.Map;

public interface ClassInfoFinder {

  /** Class name to the names of the given annotations found on that class, for classes with any. */
  Map<String, List<String>> getAnnotatedClasses(String[] annotations);

  boolean hasAnnotatedClasses(String[] annotations);
}
