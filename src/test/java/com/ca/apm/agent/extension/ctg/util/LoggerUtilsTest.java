/*
 * Checks that LoggerUtils logs through the agent registered in AgentShim, honours that agent's log
 * level and adds the Mainframe channel and the thread name to each message.
 */
package com.ca.apm.agent.extension.ctg.util;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.AgentShim;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoggerUtilsTest {
  @Test
  void messagesGoThroughTheRegisteredAgentsChannelPrefixedWithTheThreadName() {
    Properties properties = new Properties();
    properties.setProperty("log.level", "info");
    Agent agent = new Agent(properties);
    // The agent is registered statically, so LoggerUtils finds it without being handed it.
    AgentShim.setAgent(agent);

    LoggerUtils.getLogger().info("started");
    LoggerUtils.getLogger().debug("not at this level");
    LoggerUtils.getLogger().error("failed");

    String thread = Thread.currentThread().getName();
    // At level info the debug message is dropped, leaving two lines.
    assertEquals(2, agent.getLog().getLines().size());
    assertEquals("[INFO] [Mainframe] " + thread + " -> started", agent.getLog().getLines().get(0));
    assertEquals("[ERROR] [Mainframe] " + thread + " -> failed", agent.getLog().getLines().get(1));
  }
}
