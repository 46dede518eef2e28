/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent;

/** Holds the agent the host registered. */
public final class AgentShim {
  private static volatile IAgent agent;

  private AgentShim() {}

  public static void setAgent(IAgent registered) {
    agent = registered;
  }

  public static IAgent getAgent() throws AgentNotAvailableException {
    IAgent current = agent;
    if (current == null) {
      throw new AgentNotAvailableException("No agent is registered");
    }
    return current;
  }
}
