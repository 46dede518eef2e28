/*
 * Writes each metric by fetching its accumulator by name from the factory taken from the tracer
 * once at construction. The set methods replace a counter's value. The delta methods add to it,
 * positive or negative. increment and decrement move a long counter by plus or minus one through
 * writeLongDelta. The Int variants use the integer accumulator's own increment and decrement.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.stat.blame.BlameStackSnapshot;

/**
 * Writes a listener's metrics through the tracer's accumulator factory.
 */
final class MetricWriter {
  private final DataAccumulatorFactory factory;

  MetricWriter(Tracer tracer) {
    factory = tracer.getFactory();
  }

  void writeLong(String metricName, long value) {
    factory.safeGetLongFluctuatingCounterDataAccumulator(metricName).ILongCounterDataAccumulator_setValue(value);
  }

  void writeLongDelta(String metricName, long value) {
    factory.safeGetLongFluctuatingCounterDataAccumulator(metricName).ILongFluctuatingCounterDataAccumulator_add(value);
  }

  void writeInt(String metricName, int value) {
    factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerCounterDataAccumulator_setValue(value);
  }

  void writeIntDelta(String metricName, int value) {
    factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerFluctuatingCounterDataAccumulator_add(value);
  }

  void writeString(String metricName, String value) {
    factory.safeGetStringDataAccumulator(metricName).IStringDataAccumulator_setValue(value);
  }

  void writeAverageResponseTime(String metricName, long elapsedTime) {
    // Each call adds one data point, with an empty blame stack snapshot, to the running average.
    factory.safeGetLongAverageDataAccumulator(metricName)
        .ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime, BlameStackSnapshot.kEmptyBlameStackSnapshot);
  }

  void writeResponsesPerInterval(String metricName) {
    // One incident per call; the counter counts calls within the interval, not a value.
    factory.safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
  }

  void increment(String metricName) {
    writeLongDelta(metricName, 1);
  }

  void incrementInt(String metricName) {
    factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerFluctuatingCounterDataAccumulator_increment();
  }

  void decrement(String metricName) {
    writeLongDelta(metricName, -1);
  }

  void decrementInt(String metricName) {
    factory.safeGetIntegerFluctuatingCounterDataAccumulator(metricName).IIntegerFluctuatingCounterDataAccumulator_decrement();
  }
}
