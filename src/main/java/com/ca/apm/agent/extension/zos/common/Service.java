/*
 * Base for agent services that, when started, register a Poller supplied by the subclass with the
 * agent's common heartbeat under the service's name, unless the subclass reports that it is
 * disabled.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.ASimpleService;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

public abstract class Service extends ASimpleService {
  private IAgent agent;
  private IModuleFeedbackChannel feedback;

  public Service(String name) {
    super(name);
  }

  protected void doStartService(IAgent agent, Map serviceParameters) {
    this.agent = agent;
    // The agent and feedback channel are stored before the enabled check so that the disabled
    // warning and the later log helpers have a channel.
    feedback = agent.IAgent_getModuleFeedback();

    if (isEnabled() == false) {
      logWarn(getName() + " is disabled.");
      return;
    }

    Poller poller = getPoller();
    String pollerName = getName();
    boolean pollerDaemonState = true;
    long pollerInterval = getHeartbeatIntervalInMillis();
    boolean pollAtFixedRate = false;

    // Registered with pollerDaemonState true, an interval that defaults to 5000 ms and
    // pollAtFixedRate false; getPoller is called once per start.
    agent.IAgent_getCommonHeartbeat().addBehavior(poller, pollerName, pollerDaemonState, pollerInterval, pollAtFixedRate);
    logInfo(getName() + " has been started.");
  }

  protected boolean isEnabled() {
    return true;
  }

  protected IAgent getAgent() {
    return agent;
  }

  protected long getHeartbeatIntervalInMillis() {
    return 5000L;
  }

  protected abstract Poller getPoller();

  protected void logInfo(String message) {
    feedback.info(message);
  }

  protected void logWarn(String message) {
    feedback.warn(message);
  }

  protected void logError(String message) {
    feedback.error(message);
  }

  protected void logDebug(String message) {
    feedback.debug(message);
  }
}
