/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.spec.server.transactiontrace;

import java.util.Map;
import java.util.TreeMap;

/** One component of a transaction trace: its name, start, duration and parameters. */
public class TransactionComponentData {
  private final String componentName;
  private final long startTime;
  private final long duration;
  private final Map<String, String> parameters;

  private TransactionComponentData(String componentName, long startTime, long duration, Map<String, String> parameters) {
    this.componentName = componentName;
    this.startTime = startTime;
    this.duration = duration;
    this.parameters = new TreeMap<String, String>(parameters);
  }

  public static TransactionComponentData createMicroSecTransactionComponentData(String componentName, long startTime, long duration, Map<String, String> parameters) {
    return new TransactionComponentData(componentName, startTime, duration, parameters);
  }

  public String getComponentName() {
    return componentName;
  }

  public long getDuration() {
    return duration;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return componentName + " start=" + startTime + " duration=" + duration + " " + parameters;
  }
}
