/*
 * Exercises CTGPoolTracer alone. Workers and connection managers entering run or release must move
 * the in-use counts. One keep-alive heartbeat must report existing thread metrics again without
 * changing them or creating new ones.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ibm.ctg.server.ConnectionManager;
import com.ibm.ctg.server.Worker;
import com.wily.introscope.agent.stat.DataAccumulator;
import example.CtgAgentExample;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Properties;

import static example.Metrics.exists;
import static example.Metrics.metric;
import static example.Metrics.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PoolAndKeepAliveTest {
  /**
   * Prefix of the thread metrics.
   */
  private static final String STATISTICS = "CTG Server|CTG_Global_Statistics|";

  @Test
  void threadsInUseFollowWorkersEnteringRunAndLeaving() throws Exception {
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/ctg.pbd", "CTGPoolTracer");
    Worker first = new Worker(1);
    host.call(first, "run");
    host.call(new Worker(2), "run");
    host.call(first, "release");
    host.call(new ConnectionManager(1), "run");
    // Two runs minus one release: 2 - 1 = 1.
    assertEquals(1, value(host, STATISTICS + "Worker Threads:Currently In Use"));
    assertEquals(1, value(host, STATISTICS + "ConnectionManager Threads:Currently In Use"));
  }

  @Test
  void theHeartbeatReportsTheExistingThreadMetricsAgainAndCreatesNoOther() throws Exception {
    CtgAgentExample host = new CtgAgentExample(new Properties(), "/ctg.pbd", "CTGPoolTracer");
    host.call(new Worker(1), "run");
    DataAccumulator inUse = metric(host, STATISTICS + "Worker Threads:Currently In Use");
    // Read before the service starts, so the later difference counts only the heartbeat's report.
    long reports = inUse.getReports();

    new CtgKeepAliveService().startService(host.getAgent(), new HashMap<String, String>());
    host.getAgent().IAgent_getCommonHeartbeat().beat();

    // Exactly one more report, and the value is still the 1 left by the single run.
    assertEquals(reports + 1, inUse.getReports());
    assertEquals(1, inUse.getValue());
    // The heartbeat creates no metric that did not exist yet: no pool count, and no connection
    // manager metric, since no ConnectionManager ran.
    assertFalse(exists(host, STATISTICS + "Worker Threads:Pool Count"));
    assertFalse(exists(host, STATISTICS + "ConnectionManager Threads:Currently In Use"));
  }
}
