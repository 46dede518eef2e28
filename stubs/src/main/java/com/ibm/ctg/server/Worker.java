/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.server;

/** A thread of the daemon's worker pool: run serves a request, release returns it to the pool. */
public class Worker {
  private final int number;

  public Worker(int number) {
    this.number = number;
  }

  public void run() {
  }

  public void release() {
  }

  @Override
  public String toString() {
    return "Worker-" + number;
  }
}
