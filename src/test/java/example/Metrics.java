/*
 * Looks up metrics by their full name in the agent's data accumulator factory, for the tests'
 * assertions.
 */
package example;

import com.wily.introscope.agent.stat.DataAccumulator;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Reads the metrics the host's agent keeps. */
public final class Metrics {
  private Metrics() {}

  public static DataAccumulator metric(CtgAgentExample host, String name) {
    DataAccumulator metric = host.getAgent().IAgent_getDataAccumulatorFactory().find(name);
    // A missing metric fails the test, and the message lists every metric name the agent has.
    assertNotNull(metric, "no metric " + name + " in " + host.getAgent().IAgent_getDataAccumulatorFactory().getMetrics().keySet());
    return metric;
  }

  public static long value(CtgAgentExample host, String name) {
    return metric(host, name).getValue();
  }

  public static boolean exists(CtgAgentExample host, String name) {
    // Unlike metric, this does not assert, so a test can check that a metric is absent.
    return host.getAgent().IAgent_getDataAccumulatorFactory().find(name) != null;
  }
}
