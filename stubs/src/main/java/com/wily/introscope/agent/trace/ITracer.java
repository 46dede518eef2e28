/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

/** What the agent runs around each traced call. */
public interface ITracer {
  void ITracer_startTrace(int tracerIndex, InvocationData data);

  void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
