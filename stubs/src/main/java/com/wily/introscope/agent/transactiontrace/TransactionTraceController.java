/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/** No transaction trace filter is configured on this agent. */
public class TransactionTraceController {
  public int getFilterCount() {
    return 0;
  }

  public ITransactionTraceFilter getFilterAt(int index) {
    throw new IndexOutOfBoundsException("No filter " + index);
  }
}
