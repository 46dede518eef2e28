/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Keeps one accumulator per metric name, created on first use with the kind it is asked for. */
public class DataAccumulatorFactory {
  private final SortedMap<String, DataAccumulator> metrics = new TreeMap<String, DataAccumulator>();

  private synchronized DataAccumulator get(String name, DataAccumulator.Kind kind) {
    DataAccumulator accumulator = metrics.get(name);
    if (accumulator == null) {
      accumulator = new DataAccumulator(kind);
      metrics.put(name, accumulator);
    }
    return accumulator;
  }

  /** The metric of that name, or null when none was created. */
  public synchronized DataAccumulator find(String name) {
    return metrics.get(name);
  }

  public synchronized Map<String, DataAccumulator> getMetrics() {
    return new TreeMap<String, DataAccumulator>(metrics);
  }

  public ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.AVERAGE);
  }

  public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.INTERVAL);
  }

  public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name) throws Exception {
    return get(name, DataAccumulator.Kind.INTERVAL);
  }

  public ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.COUNTER);
  }

  public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.COUNTER);
  }

  public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.AVERAGE);
  }

  public IStringDataAccumulator safeGetStringDataAccumulator(String name) {
    return get(name, DataAccumulator.Kind.STRING);
  }
}
