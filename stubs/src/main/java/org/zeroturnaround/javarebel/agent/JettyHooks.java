/*
 * The agent stand-in's own container hooks for Jetty 9.4: its servlet contexts become
 * RebelServletContexts, and ServletHandler runs the request listeners of its context around each
 * request (RequestIntegrationFactory.before and after).
 */
package org.zeroturnaround.javarebel.agent;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

class JettyHooks {

  static void register() {
    IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.jetty.server.handler.ContextHandler$StaticContext",
        new JavassistClassBytecodeProcessor() {
          public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
            ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
          }
        });
    IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.jetty.servlet.ServletHandler",
        new JavassistClassBytecodeProcessor() {
          public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
            String integration = RequestIntegrationFactory.class.getName();
            CtMethod doHandle = ctClass.getDeclaredMethod("doHandle");
            doHandle.insertBefore("if (" + integration + ".before(_servletContext, $3, $4)) { $2.setHandled(true); return; }");
            doHandle.insertAfter(integration + ".after(_servletContext);", true);
          }
        });
  }
}
