/*
 * Checks that DebugController prints to System.out only when zos.qa.debug.enable is on, and only
 * messages up to zos.qa.debug.level. It also checks that an unrecognised value is reported and
 * replaced by a default.
 */
package com.ca.apm.agent.extension.zos.tools;

import com.wily.introscope.agent.Agent;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugControllerTest {
  /**
   * Captures System.out while one message of each level is printed, and restores the old stream in
   * finally, even if construction throws.
   */
  private static String printed(String enable, String level) {
    Properties properties = new Properties();
    properties.setProperty("zos.qa.debug.enable", enable);
    properties.setProperty("zos.qa.debug.level", level);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      DebugController debugger = new DebugController(new Agent(properties));
      debugger.printInfo("info message");
      debugger.printDetail("detail message");
      debugger.printDeep("deep message");
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  void printsTheMessagesOfTheConfiguredLevelAndFallsBackOnUnknownValues() {
    // TRUE in capitals and the padded " detail " are both accepted, so at level detail the info
    // and detail messages print and the deep one does not.
    String detail = printed("TRUE", " detail ");
    assertTrue(detail.contains("   ---> WILY : " + Thread.currentThread().getName() + " : info message"), detail);
    assertTrue(detail.contains("detail message"));
    assertFalse(detail.contains("deep message"));

    assertTrue(printed("true", "deep").contains("deep message"));
    // When disabled, nothing at all is printed.
    assertEquals("", printed("false", "deep"));

    // yes falls back to false and loud falls back to info, so only the two warnings appear and no
    // message.
    String unknown = printed("yes", "loud");
    assertTrue(unknown.contains("Debug enabling 'yes' is not recognized. Using false."), unknown);
    assertTrue(unknown.contains("Debug level 'loud' is not recognized. Using info."), unknown);
    assertFalse(unknown.contains("info message"));
  }
}
