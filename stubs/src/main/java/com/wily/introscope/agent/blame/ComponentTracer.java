/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.blame;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Each thread's blame stack of components, and the parameters for its next trace event. */
public class ComponentTracer {
  private final ThreadLocal<Deque<String>> components = new ThreadLocal<Deque<String>>() {
    @Override
    protected Deque<String> initialValue() {
      return new ArrayDeque<String>();
    }
  };
  private final ThreadLocal<Map<String, String>> extraParameters = new ThreadLocal<Map<String, String>>() {
    @Override
    protected Map<String, String> initialValue() {
      return new HashMap<String, String>();
    }
  };
  private final AtomicInteger boundaryErrors = new AtomicInteger();

  public void addComponent(String componentName) {
    components.get().push(componentName);
  }

  public void removeComponent(String componentName) {
    components.get().removeFirstOccurrence(componentName);
  }

  public BlameStackSnapshot getSnapshot(String componentName) {
    return new BlameStackSnapshot(new ArrayList<String>(components.get()));
  }

  /** A trace propagates from inside a component. */
  public boolean shouldCurrentTraceBePropagated() {
    return !components.get().isEmpty();
  }

  public void noteBoundaryError() {
    boundaryErrors.incrementAndGet();
  }

  public int getBoundaryErrorCount() {
    return boundaryErrors.get();
  }

  public void addCorrelationParameter(String name, String value) {
    extraParameters.get().put(name, value);
  }

  public void addExtraParameter(String name, String value) {
    extraParameters.get().put(name, value);
  }

  /** The parameters gathered for this thread's next trace event; the thread starts afresh. */
  public Map<String, String> takeExtraParameters() {
    Map<String, String> taken = extraParameters.get();
    extraParameters.remove();
    return taken;
  }

  public CrossProcessDataCache getCrossProcessDataCache() {
    return new CrossProcessDataCache();
  }
}
