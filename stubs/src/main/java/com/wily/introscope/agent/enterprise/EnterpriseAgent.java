/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.enterprise;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.transactiontrace.TransactionTraceController;

public interface EnterpriseAgent extends IAgent {
  TransactionTraceController getTransactionTraceController();
}
