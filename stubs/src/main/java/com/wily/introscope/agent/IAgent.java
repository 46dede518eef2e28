/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

public interface IAgent {
  IModuleFeedbackChannel IAgent_getModuleFeedback();

  DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

  IndexedProperties IAgent_getIndexedProperties();

  ComponentTracer IAgent_getComponentTracer();

  CommonHeartbeat IAgent_getCommonHeartbeat();

  void IAgent_queueEvent(TransactionComponentData event);
}
