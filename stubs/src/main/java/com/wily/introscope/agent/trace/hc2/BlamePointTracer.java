/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.ILongAverageDataAccumulator;
import com.wily.introscope.agent.trace.ATracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * A blame point: the component is pushed at start and popped at finish, its response time and
 * responses per interval are recorded, and a trace event is queued with its parameters.
 */
public class BlamePointTracer extends ATracer {
  public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    doStartBlamePointTrace(tracerIndex, data);
  }

  protected boolean doStartBlamePointTrace(int tracerIndex, InvocationData data) {
    String name = data.getComponentNameAt(tracerIndex);
    if (name == null) {
      name = getComponentName(data);
      if (name == null) {
        return false;
      }
      data.setComponentNameAt(name, tracerIndex);
    }
    if (data.getWallClockStartTime() == -1) {
      data.storeWallClockStartTime();
    }
    getComponentTracer().addComponent(name);
    return true;
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    String name = data.getComponentNameAt(tracerIndex);
    if (name == null || data.getWallClockStartTime() == -1) {
      return;
    }
    long elapsed = data.getWallClockElapsedTime();
    ((ILongAverageDataAccumulator) createDataAccumulator(name + ":Average Response Time (ms)"))
        .ILongAggregatingDataAccumulator_recordDataPoint(elapsed, getComponentTracer().getSnapshot(name));
    getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval")
        .ILongIntervalCounterDataAccumulator_addSingleIncident();
    getComponentTracer().removeComponent(name);

    Map parameters = getComponentTracer().takeExtraParameters();
    if (data.getParameterCallback() != null) {
      data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, parameters);
    }
    getAgent().IAgent_queueEvent(TransactionComponentData.createMicroSecTransactionComponentData(
        name, data.getWallClockStartTime(), elapsed, parameters));
  }

  protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
    return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
  }
}
