/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.transactiontrace.CorrelationId;

/** What this thread hands to the next process: its outgoing correlation id. */
public class CrossProcessDataCache {
  public CrossProcessDataCache getOutgoingSerializableInstance() {
    return this;
  }

  public String getCorId() {
    return CorrelationId.getCurrentOutgoingId();
  }
}
