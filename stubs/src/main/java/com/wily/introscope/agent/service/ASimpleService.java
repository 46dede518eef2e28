/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/** A service the agent starts with its parameters. */
public abstract class ASimpleService {
  private final String name;

  protected ASimpleService(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public final void startService(IAgent agent, Map serviceParameters) {
    doStartService(agent, serviceParameters);
  }

  protected abstract void doStartService(IAgent agent, Map serviceParameters);
}
