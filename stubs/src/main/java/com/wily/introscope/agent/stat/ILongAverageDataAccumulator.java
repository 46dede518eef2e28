/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface ILongAverageDataAccumulator extends IDataAccumulator {
  void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot snapshot);
}
