/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.errors;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;

/** Records an error snapshot in the registered agent's log; false when there is no agent. */
public final class ErrorSnapshotFeatureFactory {
  private ErrorSnapshotFeatureFactory() {}

  public static boolean flagErrorInManagedApplication(String message) {
    try {
      AgentShim.getAgent().IAgent_getModuleFeedback().info("Error snapshot: " + message);
      return true;
    } catch (AgentNotAvailableException e) {
      return false;
    }
  }
}
