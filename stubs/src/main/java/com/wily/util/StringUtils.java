/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util;

public final class StringUtils {
  private StringUtils() {}

  public static String replaceIllegalChars(String s, char[] illegal, char replacement) {
    for (char c : illegal) {
      s = s.replace(c, replacement);
    }
    return s;
  }

  public static String replace(String s, String target, String replacement) {
    return s.replace(target, replacement);
  }

  public static String replaceCharAndTrim(String s, char from, char to) {
    return s.replace(from, to).trim();
  }
}
