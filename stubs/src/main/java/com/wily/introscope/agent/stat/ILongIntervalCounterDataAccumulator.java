/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator {
  void ILongIntervalCounterDataAccumulator_addSingleIncident();

  void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot);

  void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidents);

  void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
