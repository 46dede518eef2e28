/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator {
  void IIntegerFluctuatingCounterDataAccumulator_increment();

  void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot snapshot);

  void IIntegerFluctuatingCounterDataAccumulator_decrement();

  void IIntegerFluctuatingCounterDataAccumulator_add(int delta);

  void IIntegerCounterDataAccumulator_setValue(int value);
}
