/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ATracer {
  public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }
}
