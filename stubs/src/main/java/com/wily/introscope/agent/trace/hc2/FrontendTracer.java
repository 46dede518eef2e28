/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

/**
 * The blame point where a transaction enters; its trace event names the caller's correlation id.
 * While business-transaction metrics are on, each call is also counted under the component's
 * "Business Transactions Per Interval".
 */
public class FrontendTracer extends BlamePointTracer {
  public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    String incoming = CorrelationId.takeIncomingCorrelationId();
    if (incoming != null) {
      getComponentTracer().addExtraParameter("Incoming CorrelationId", incoming);
    }
    String name = data.getComponentNameAt(tracerIndex);
    if (name != null && resolveGenerateBusinessTransactionMetricsProperty()) {
      getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + ":Business Transactions Per Interval")
          .ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
    super.ITracer_finishTrace(tracerIndex, data);
  }

  /** Business-transaction metrics are on unless a subclass says otherwise. */
  protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
    return true;
  }
}
