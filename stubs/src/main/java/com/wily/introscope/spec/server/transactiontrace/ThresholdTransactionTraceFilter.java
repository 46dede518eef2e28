/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.spec.server.transactiontrace;

/** A trace session's filter: passes components that last at least the threshold. */
public class ThresholdTransactionTraceFilter implements ITransactionTraceFilter {
  private final long thresholdMillis;

  public ThresholdTransactionTraceFilter(long thresholdMillis) {
    this.thresholdMillis = thresholdMillis;
  }

  public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData data) {
    return data.getDuration() >= thresholdMillis;
  }
}
