/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Runs each behavior at its interval on a timer thread; beat() runs them all at once. */
public class CommonHeartbeat {
  private final List<Runnable> behaviors = new ArrayList<Runnable>();
  private Timer timer;

  public synchronized void addBehavior(final Runnable behavior, String name, boolean daemon, long intervalMillis, boolean fixedRate) {
    behaviors.add(behavior);
    if (timer == null) {
      timer = new Timer("Heartbeat " + name, daemon);
    }
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        behavior.run();
      }
    };
    if (fixedRate) {
      timer.scheduleAtFixedRate(task, intervalMillis, intervalMillis);
    } else {
      timer.schedule(task, intervalMillis, intervalMillis);
    }
  }

  public synchronized void beat() {
    for (Runnable behavior : behaviors) {
      behavior.run();
    }
  }
}
