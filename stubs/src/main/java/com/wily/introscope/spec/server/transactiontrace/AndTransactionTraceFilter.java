/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.spec.server.transactiontrace;

/** Passes what every contained filter passes. */
public class AndTransactionTraceFilter implements ITransactionTraceFilter {
  private final ITransactionTraceFilter[] filters;

  public AndTransactionTraceFilter(ITransactionTraceFilter[] filters) {
    this.filters = filters;
  }

  public ITransactionTraceFilter[] getContainedTransactionFilters() {
    return filters;
  }

  public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData data) {
    for (ITransactionTraceFilter filter : filters) {
      if (!filter.ITransactionTraceFilter_passesFilter(data)) {
        return false;
      }
    }
    return true;
  }
}
