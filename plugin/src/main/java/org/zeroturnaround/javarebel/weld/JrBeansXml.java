/* The values of a beans.xml that BeansXmlImplCBP exposes: what it enables, as plain class names. */
package org.zeroturnaround.javarebel.weld;

import java.util.List;

public interface JrBeansXml {

  List jrGetEnabledAlternativeStereotypes();

  List jrGetEnabledAlternativeClasses();

  List jrGetEnabledDecorators();

  List jrGetEnabledInterceptors();
}
