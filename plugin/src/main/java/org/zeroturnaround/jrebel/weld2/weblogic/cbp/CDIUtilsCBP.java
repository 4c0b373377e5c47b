/*
 * Javassist processor that rewrites WebLogic's CDI utility class so that CDI annotation scanning
 * also covers JRebel class-path directories. It adds a logger, two static maps and helper methods
 * to the class. It then makes getCDIAnnotatedClassNames and hasCDIEnablingAnnotations call
 * jrGetClassInfoFinder on their URI collection first, and consult the returned finder after their
 * original annotation calls. Finders are cached by the sorted URI set, so a later scan of the same
 * URIs reuses the cached finder and reinitializes it.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class CDIUtilsCBP extends JavassistClassBytecodeProcessor {

  /**
   * The class loader is not used; the work is done in instrument.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    instrument(cp, ctClass);
  }

  public static void instrument(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // These imports let the injected source strings use short names such as Logger, Map,
    // StopWatch, MultiClassFinder and ClassInfoFinderFactory. Without them, compiling the added
    // fields and methods fails.
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    cp.importPackage("java.util");

    // Add a logger
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");", ctClass));

    // Cache of class info finders keyed by URIs, and the extra Rebel source URIs of each finder
    ctClass.addField(CtField.make("private static final Map jrClassfinders = new HashMap();", ctClass));
    // Keyed by the finder object itself. It holds the Rebel directory URIs that were added when
    // that finder was built, so a cache hit can add them to the caller's collection again.
    ctClass.addField(CtField.make("private static final Map jrClassfindersToRebelSources = new WeakHashMap();", ctClass));

    // Sorts a copy, so the caller's collection is left as it is, and the same URIs in any order
    // map to one cache key. Example: [b, a] and [a, b] both give the key "[a, b]".
    ctClass.addMethod(CtNewMethod.make(
        "private static String getKeyFromURIs(Collection uris) {" +
            "  ArrayList list = new ArrayList(uris);" +
            "  Collections.sort(list);" +
            "  return list.toString();" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "private static JrClassfinderClassInfos getClassInfoFinder(Collection uris) {" +
            "  return (JrClassfinderClassInfos)jrClassfinders.get(getKeyFromURIs(uris));" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "private static void setClassInfoFinder(Collection uris, JrClassfinderClassInfos classfinderClassInfos) {" +
            "  jrClassfinders.put(getKeyFromURIs(uris), classfinderClassInfos);" +
            "}", ctClass));

    // Returns null for a null or empty collection. When nothing is cached for the key, it finds
    // the Rebel directories for the URIs, wraps each one in a DirectoryClassFinder inside a
    // MultiClassFinder, and builds a finder through the factory. That finder is cached and
    // returned only if it is a JrClassfinderClassInfos. In both the cached and uncached branches
    // the directory URIs are added to the caller's collection ($1), so the original method body
    // scans them too. On a cache hit the finder is reinitialized when it allows it.
    ctClass.addMethod(CtNewMethod.make("private static ClassInfoFinder jrGetClassInfoFinder(Collection uris) {" +
        "  if (uris == null || uris.size() == 0) {" + // Nothing to scan
        "    return null;" +
        "  }" +
        "  StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#jrGetClassInfoFinder\");" +
        "  try {" +
        "    JrClassfinderClassInfos cif = getClassInfoFinder($1);" +
        "    if (cif == null) {" +
        "      File[] sources = " + WLUtils.class.getName() + ".getRebelSources($1);" +
        "      if (sources != null && sources.length > 0) {" +
        "        StopWatch sw2 = jrLogger.createStopWatch(\"CDIUtils#jrGetClassInfoFinder#createParams\");" +
        "        try {" +
        "          Collection extra = new ArrayList();" +
        "          MultiClassFinder mcf = new MultiClassFinder();" +
        "          for (int i=0; i < sources.length; i++) {" +
        "            extra.add(sources[i].toURI());" +
        "            mcf.addFinder(new DirectoryClassFinder(sources[i]));" +
        "          }" +
        "          Object ncif = ClassInfoFinderFactory.FACTORY.newInstance(ClassInfoFinderFactory.FACTORY.createParams(mcf));" +
        "          if (ncif instanceof JrClassfinderClassInfos) {" +
        "            cif = (JrClassfinderClassInfos)ncif;" +
        "            setClassInfoFinder($1, cif);" +
        "            jrClassfindersToRebelSources.put(ncif, extra);" +
        "          }" +
        "          $1.addAll(extra);" +
        "        } finally {" +
        "          sw2.stop();" +
        "        }" +
        "      }" +
        "    } else {" +
        "      Collection extra = (Collection)jrClassfindersToRebelSources.get(cif);" +
        "      $1.addAll(extra);" +
        "      if (cif.canReinitializeClassInfos()) {" +
        "        cif.jrReinitializeClassInfos();" +
        "      }" +
        "    }" +
        "    return cif;" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}", ctClass));

    // The parameter types must match the target exactly. Otherwise getDeclaredMethod throws
    // NotFoundException and the processing stops.
    CtMethod getCDIAnnotatedClassNames = ctClass.getDeclaredMethod("getCDIAnnotatedClassNames",
        new CtClass[]{cp.get("java.util.Collection"), cp.get("weblogic.application.utils.annotation.ClassInfoFinder"), cp.get("java.lang.ClassLoader")});

    // Assigning cif before the original body runs also extends $1 with the Rebel URIs before the
    // body reads it.
    getCDIAnnotatedClassNames.addLocalVariable("cif", cp.get("weblogic.application.utils.annotation.ClassInfoFinder"));
    getCDIAnnotatedClassNames.insertBefore("cif = jrGetClassInfoFinder($1);");
    // also add the CDI annotation info found in Rebel sources if cif is not null
    getCDIAnnotatedClassNames.instrument(new JavassistUtil.MethodCallReplaceEditor("getCDIAnnotationInfo", "{"
            + "  $_ = $proceed($$);"
            + "  if (cif != null) {"
            + "    StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#getCDIAnnotationInfo\");"
            + "    try {"
            + "      $_.putAll(getCDIAnnotationInfo($1, cif, $3));"
            + "    } finally {"
            + "      sw.stop();"
            + "    }"
            + "  }"
            + "}"));

    // Same setup as above, applied to hasCDIEnablingAnnotations.
    CtMethod hasCDIEnablingAnnotations = ctClass.getDeclaredMethod("hasCDIEnablingAnnotations",
        new CtClass[]{cp.get("java.util.Collection"), cp.get("weblogic.application.utils.annotation.ClassInfoFinder"), cp.get("java.lang.ClassLoader")});

    hasCDIEnablingAnnotations.addLocalVariable("cif", cp.get("weblogic.application.utils.annotation.ClassInfoFinder"));
    hasCDIEnablingAnnotations.insertBefore("cif = jrGetClassInfoFinder($1);");
    // Each hasAnnotatedClasses call keeps its original result when that result is true. Only a
    // false result with a non-null cif asks the finder with the same arguments, so a true answer
    // from either source gives true.
    hasCDIEnablingAnnotations.instrument(new JavassistUtil.MethodCallReplaceEditor("hasAnnotatedClasses", "{"
        + "  $_ = $proceed($$);"
        + "  if (!$_ && cif != null) {"
        + "    StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#hasAnnotatedClasses\");"
        + "    try {"
        + "      $_ = cif.hasAnnotatedClasses($$);"
        + "    } finally {"
        + "      sw.stop();"
        + "    }"
        + "  }"
        + "}"));
  }

}
