/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
  private ReflectionUtils() {}

  /** Reads the field declared on clazz or its nearest superclass; makeAccessible opens a non-public one. */
  public static Object getFieldValueFromClass(Object target, Class clazz, String fieldName, boolean makeAccessible) throws Exception {
    for (Class c = clazz; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(makeAccessible);
        return field.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(fieldName);
  }
}
