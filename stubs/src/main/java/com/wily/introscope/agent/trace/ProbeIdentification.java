/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

/** The traced class and method a directive names. */
public class ProbeIdentification {
  private final String className;
  private final String methodName;
  private final String methodDescriptor;

  public ProbeIdentification(String className, String methodName, String methodDescriptor) {
    this.className = className;
    this.methodName = methodName;
    this.methodDescriptor = methodDescriptor;
  }

  public String getRuntimePackageAndClassName() {
    return className;
  }

  public String getProbeMethodName() {
    return methodName;
  }

  public String getProbeMethodDescriptor() {
    return methodDescriptor;
  }
}
