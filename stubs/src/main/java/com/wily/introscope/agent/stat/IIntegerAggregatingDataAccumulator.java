/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator {
  void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);

  void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot snapshot);
}
