/* Stand-in for the agent SDK's servlet context type; the agent makes Jetty's servlet context implement it. */
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
