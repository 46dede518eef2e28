/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

/**
 * The correlation ids of the current thread: the one a caller sent, and the 32-character one this
 * thread sends on. A new instance starts a new outgoing id.
 */
public class CorrelationId {
  private static final ThreadLocal<String> incoming = new ThreadLocal<String>();
  private static final ThreadLocal<String> outgoing = new ThreadLocal<String>();

  private final String outgoingId;

  public CorrelationId() {
    outgoingId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    outgoing.set(outgoingId);
  }

  public CorrelationId(String incomingCorId) {
    incoming.set(incomingCorId);
    outgoingId = outgoing.get();
  }

  public String getOutgoingCorrelationIdStrippedForHeader() {
    return outgoingId;
  }

  /** The id a caller sent for this thread's transaction, which then ends. */
  public static String takeIncomingCorrelationId() {
    String id = incoming.get();
    incoming.remove();
    return id;
  }

  public static String getCurrentOutgoingId() {
    String id = outgoing.get();
    return id != null ? id : new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
  }
}
