/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util.feedback;

/** Log levels, from the most severe. */
public final class SeverityLevel {
  public static final SeverityLevel ERROR = new SeverityLevel("ERROR", 0);
  public static final SeverityLevel WARN = new SeverityLevel("WARN", 1);
  public static final SeverityLevel INFO = new SeverityLevel("INFO", 2);
  public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", 3);
  public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", 4);
  public static final SeverityLevel TRACE = new SeverityLevel("TRACE", 5);
  private static final SeverityLevel[] ALL = {ERROR, WARN, INFO, VERBOSE, DEBUG, TRACE};

  private final String name;
  private final int rank;

  private SeverityLevel(String name, int rank) {
    this.name = name;
    this.rank = rank;
  }

  /** The level of that name, ignoring case; INFO for any other name. */
  public static SeverityLevel named(String name) {
    for (SeverityLevel level : ALL) {
      if (level.name.equalsIgnoreCase(name.trim())) {
        return level;
      }
    }
    return INFO;
  }

  public boolean includes(SeverityLevel other) {
    return other.rank <= rank;
  }

  @Override
  public String toString() {
    return name;
  }
}
