package com.ca.apm.agent.extension.zos.common;

import java.util.concurrent.atomic.AtomicLong;

final class Tools {
  private static final AtomicLong lastKey = new AtomicLong();

  private Tools() {}

  /**
   * A new key on every call, so each tracer that asks once in its constructor gets its own.
   */
  static String uniqueDataKey(Object owner) {
    return owner.getClass().getName() + "#" + lastKey.incrementAndGet();
  }
}
