/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

/**
 * One metric. Counters keep their value, averages their count and mean, interval counters their
 * incidents, and string metrics their text; every write counts as a report.
 */
public class DataAccumulator implements ILongAverageDataAccumulator, ILongIntervalCounterDataAccumulator,
    ILongFluctuatingCounterDataAccumulator, IIntegerFluctuatingCounterDataAccumulator,
    IIntegerAverageDataAccumulator, IStringDataAccumulator {
  public enum Kind { COUNTER, AVERAGE, INTERVAL, STRING }

  private final Kind kind;
  private long value;
  private long count;
  private String text;
  private long reports;

  DataAccumulator(Kind kind) {
    this.kind = kind;
  }

  public synchronized long getValue() {
    return kind == Kind.AVERAGE ? (count == 0 ? 0 : value / count) : value;
  }

  public synchronized long getCount() {
    return count;
  }

  public synchronized long getReports() {
    return reports;
  }

  private synchronized void add(long delta) {
    value += delta;
    count++;
    reports++;
  }

  private synchronized void set(long newValue) {
    value = newValue;
    reports++;
  }

  public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint, BlameStackSnapshot snapshot) {
    add(dataPoint);
  }

  public void ILongIntervalCounterDataAccumulator_addSingleIncident() {
    add(1);
  }

  public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot) {
    add(1);
  }

  public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidents) {
    add(incidents);
  }

  public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint) {
    add(dataPoint);
  }

  public void ILongFluctuatingCounterDataAccumulator_add(long delta) {
    add(delta);
  }

  public void ILongCounterDataAccumulator_setValue(long newValue) {
    set(newValue);
  }

  public void IIntegerFluctuatingCounterDataAccumulator_increment() {
    add(1);
  }

  public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot snapshot) {
    add(1);
  }

  public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
    add(-1);
  }

  public void IIntegerFluctuatingCounterDataAccumulator_add(int delta) {
    add(delta);
  }

  public void IIntegerCounterDataAccumulator_setValue(int newValue) {
    set(newValue);
  }

  public void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint) {
    add(dataPoint);
  }

  public void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint, BlameStackSnapshot snapshot) {
    add(dataPoint);
  }

  public synchronized void IStringDataAccumulator_setValue(String newText) {
    text = newText;
    reports++;
  }

  @Override
  public synchronized String toString() {
    switch (kind) {
    case AVERAGE:
      return getValue() + " (mean of " + count + ")";
    case STRING:
      return String.valueOf(text);
    default:
      return String.valueOf(value);
    }
  }
}
