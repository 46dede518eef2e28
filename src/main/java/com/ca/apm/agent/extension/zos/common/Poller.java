package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;

/**
 * Base class for the behaviors a Service registers on the agent's heartbeat. Each tick calls
 * heartbeat.
 */
public abstract class Poller implements Runnable {
  private final IAgent agent;

  public Poller(IAgent agent) {
    this.agent = agent;
  }

  public void run() {
    heartbeat();
  }

  protected abstract void heartbeat();

  /**
   * Adds delta to the integer counter; a zero delta reports the value again unchanged.
   */
  protected void writeIntDelta(String metricName, int delta) {
    agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName)
        .IIntegerFluctuatingCounterDataAccumulator_add(delta);
  }
}
