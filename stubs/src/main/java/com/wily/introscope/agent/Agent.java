/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.transactiontrace.TransactionTraceController;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.FeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The agent built from properties: metrics, log, correlation, heartbeat and queued trace events. */
public class Agent implements EnterpriseAgent {
  private final IndexedProperties properties;
  private final FeedbackChannel feedback;
  private final DataAccumulatorFactory factory = new DataAccumulatorFactory();
  private final ComponentTracer componentTracer = new ComponentTracer();
  private final CommonHeartbeat heartbeat = new CommonHeartbeat();
  private final TransactionTraceController traceController = new TransactionTraceController();
  private final List<TransactionComponentData> events = Collections.synchronizedList(new ArrayList<TransactionComponentData>());

  public Agent(Properties properties) {
    this.properties = new IndexedProperties(properties);
    this.feedback = new FeedbackChannel(properties.getProperty("log.level", "INFO"));
  }

  public IModuleFeedbackChannel IAgent_getModuleFeedback() {
    return feedback;
  }

  public FeedbackChannel getLog() {
    return feedback;
  }

  public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
    return factory;
  }

  public IndexedProperties IAgent_getIndexedProperties() {
    return properties;
  }

  public ComponentTracer IAgent_getComponentTracer() {
    return componentTracer;
  }

  public CommonHeartbeat IAgent_getCommonHeartbeat() {
    return heartbeat;
  }

  public void IAgent_queueEvent(TransactionComponentData event) {
    events.add(event);
  }

  public List<TransactionComponentData> getQueuedEvents() {
    return events;
  }

  public TransactionTraceController getTransactionTraceController() {
    return traceController;
  }
}
