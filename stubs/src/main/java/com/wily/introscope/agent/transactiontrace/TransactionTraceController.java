/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The transaction trace filters of the agent's running trace sessions. */
public class TransactionTraceController {
  private final List<ITransactionTraceFilter> filters = new CopyOnWriteArrayList<ITransactionTraceFilter>();

  /** A trace session starts with this filter. */
  public void addFilter(ITransactionTraceFilter filter) {
    filters.add(filter);
  }

  public int getFilterCount() {
    return filters.size();
  }

  public ITransactionTraceFilter getFilterAt(int index) {
    return filters.get(index);
  }
}
