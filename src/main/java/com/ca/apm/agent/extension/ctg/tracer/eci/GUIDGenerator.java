package com.ca.apm.agent.extension.ctg.tracer.eci;

import java.util.UUID;

/**
 * Makes unit-of-work ids when there is no agent to hand out a correlation id.
 */
final class GUIDGenerator {
  private static final GUIDGenerator instance = new GUIDGenerator();

  private GUIDGenerator() {}

  static GUIDGenerator getInstance() {
    return instance;
  }

  /**
   * A new 32-character key, the width of the commarea's GUID field.
   */
  String generateKey() {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
