/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.spec.server.transactiontrace;

public interface ITransactionTraceFilter {
  boolean ITransactionTraceFilter_passesFilter(TransactionComponentData data);
}
