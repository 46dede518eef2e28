/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.epi;

/** An attention key. */
public class AID {
  public static final AID enter = new AID("enter");
  public static final AID clear = new AID("clear");

  private final String name;

  private AID(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
