/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.wilyassert;

/** Reports a failed assertion on standard error and never throws. */
public final class Assertion {
  private Assertion() {}

  public static void wilyAssert(String message) {
    System.err.println("Assertion failed: " + message);
  }

  public static void wilyAssert(boolean condition) {
    if (!condition) {
      wilyAssert("condition is false");
    }
  }
}
