/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ATracer;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/** A tracer of which the agent keeps one instance for every probe of the same directive name. */
public abstract class ASingleInstanceTracerFactoryHC extends ATracer {
  public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
    return defaultLevel;
  }

  public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

  public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

  protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);
}
