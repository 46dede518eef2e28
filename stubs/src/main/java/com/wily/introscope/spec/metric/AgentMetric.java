/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.spec.metric;

import com.wily.introscope.agent.AgentShim;

/** A metric the registered agent already reports. */
public class AgentMetric {
  private final String name;

  private AgentMetric(String name) {
    this.name = name;
  }

  /** The metric of that name, or null when the agent has no such metric. */
  public static AgentMetric lookupUniqueNameAgentMetric(String metricName) throws Exception {
    boolean exists = AgentShim.getAgent().IAgent_getDataAccumulatorFactory().find(metricName) != null;
    return exists ? new AgentMetric(metricName) : null;
  }

  @Override
  public String toString() {
    return name;
  }
}
