/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.server;

/** A thread of the daemon's connection manager pool: run serves a connection, release ends it. */
public class ConnectionManager {
  private final int number;

  public ConnectionManager(int number) {
    this.number = number;
  }

  public void run() {
  }

  public void release() {
  }

  @Override
  public String toString() {
    return "[ConnectionManager-" + number + "]";
  }
}
