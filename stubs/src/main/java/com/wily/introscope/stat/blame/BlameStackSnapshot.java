/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.stat.blame;

import java.util.Collections;
import java.util.List;

/** The components on a thread's blame stack at one moment. */
public class BlameStackSnapshot {
  public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(Collections.<String>emptyList());

  private final List<String> components;

  public BlameStackSnapshot(List<String> components) {
    this.components = components;
  }

  @Override
  public String toString() {
    return components.toString();
  }
}
