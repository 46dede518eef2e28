/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util.feedback;

public class Module {
  private final String name;

  public Module(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
