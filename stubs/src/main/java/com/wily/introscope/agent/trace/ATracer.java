/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/** What every tracer base shares: its agent, its directive's parameters and its probe. */
public abstract class ATracer implements ITracer {
  private final IAgent agent;
  private final AttributeListing parameters;
  private final ProbeIdentification probe;

  protected ATracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    this.agent = agent;
    this.parameters = parameters;
    this.probe = probe;
  }

  protected IAgent getAgent() {
    return agent;
  }

  protected DataAccumulatorFactory getDataAccumulatorFactory() {
    return agent.IAgent_getDataAccumulatorFactory();
  }

  protected IModuleFeedbackChannel getModuleFeedback() {
    return agent.IAgent_getModuleFeedback();
  }

  protected ComponentTracer getComponentTracer() {
    return agent.IAgent_getComponentTracer();
  }

  protected ProbeIdentification getProbeIdentification() {
    return probe;
  }

  /** The directive's metric name, passed through its name formatter where one is set. */
  protected String formatParameterizedName(InvocationData data) {
    INameFormatter formatter = parameters.getNameFormatter();
    String name = parameters.getName();
    return formatter == null ? name : formatter.INameFormatter_format(name, data);
  }

  protected int getIntegerParameter(String name, int defaultValue) {
    String value = parameters.getParameter(name);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  protected String getComponentName(InvocationData data) {
    String name = data.getOriginalComponentName();
    return name != null ? name : formatParameterizedName(data);
  }

  protected abstract IDataAccumulator createDataAccumulator(String formattedMetricName);
}
