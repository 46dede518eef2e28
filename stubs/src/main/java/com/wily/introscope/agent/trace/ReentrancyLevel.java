/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

public final class ReentrancyLevel {
  public static final ReentrancyLevel kNone = new ReentrancyLevel();

  private ReentrancyLevel() {}
}
