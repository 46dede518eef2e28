/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The agent's log: prints each message at or above its level with that level, and keeps it. */
public class FeedbackChannel implements IModuleFeedbackChannel {
  private static final Module AGENT = new Module("Agent");

  private volatile SeverityLevel level;
  private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

  public FeedbackChannel(String levelName) {
    level = SeverityLevel.named(levelName);
  }

  public List<String> getLines() {
    return lines;
  }

  public void log(SeverityLevel severity, Module module, String message, Throwable t) {
    if (!level.includes(severity)) {
      return;
    }
    String line = "[" + severity + "] [" + module + "] " + message + (t == null ? "" : " : " + t);
    lines.add(line);
    System.out.println(line);
  }

  public void log(SeverityLevel severity, Module module, String message) {
    log(severity, module, message, null);
  }

  public void logImmediate(SeverityLevel severity, Module module, String message) {
    log(severity, module, message, null);
  }

  public void logImmediate(SeverityLevel severity, Module module, String message, Throwable t) {
    log(severity, module, message, t);
  }

  public void debug(Module module, String message) {
    log(SeverityLevel.DEBUG, module, message, null);
  }

  public void debug(Module module, String message, Throwable t) {
    log(SeverityLevel.DEBUG, module, message, t);
  }

  public void debug(String message) {
    log(SeverityLevel.DEBUG, AGENT, message, null);
  }

  public void debug(String message, Throwable t) {
    log(SeverityLevel.DEBUG, AGENT, message, t);
  }

  public void debug(Throwable t) {
    log(SeverityLevel.DEBUG, AGENT, t.getMessage(), t);
  }

  public void error(Module module, String message) {
    log(SeverityLevel.ERROR, module, message, null);
  }

  public void error(Module module, String message, Throwable t) {
    log(SeverityLevel.ERROR, module, message, t);
  }

  public void error(String message) {
    log(SeverityLevel.ERROR, AGENT, message, null);
  }

  public void error(String message, Throwable t) {
    log(SeverityLevel.ERROR, AGENT, message, t);
  }

  public void error(Throwable t) {
    log(SeverityLevel.ERROR, AGENT, t.getMessage(), t);
  }

  public void info(Module module, String message) {
    log(SeverityLevel.INFO, module, message, null);
  }

  public void info(Module module, String message, Throwable t) {
    log(SeverityLevel.INFO, module, message, t);
  }

  public void info(String message) {
    log(SeverityLevel.INFO, AGENT, message, null);
  }

  public void trace(Module module, String message) {
    log(SeverityLevel.TRACE, module, message, null);
  }

  public void trace(Module module, String message, Throwable t) {
    log(SeverityLevel.TRACE, module, message, t);
  }

  public void verbose(Module module, String message) {
    log(SeverityLevel.VERBOSE, module, message, null);
  }

  public void verbose(Module module, String message, Throwable t) {
    log(SeverityLevel.VERBOSE, module, message, t);
  }

  public void verbose(String message) {
    log(SeverityLevel.VERBOSE, AGENT, message, null);
  }

  public void warn(Module module, String message) {
    log(SeverityLevel.WARN, module, message, null);
  }

  public void warn(Module module, String message, Throwable t) {
    log(SeverityLevel.WARN, module, message, t);
  }

  public void warn(String message) {
    log(SeverityLevel.WARN, AGENT, message, null);
  }

  public String getApplicationName() {
    return "Agent";
  }

  public SeverityLevel getEffectiveLevel(Module module) {
    return level;
  }

  public SeverityLevel getLevel(Module module) {
    return level;
  }

  public void setLevel(SeverityLevel newLevel, Module module) {
    level = newLevel;
  }

  public String getModuleName() {
    return AGENT.toString();
  }

  public boolean isLogEnabled(SeverityLevel severity, Module module) {
    return level.includes(severity);
  }

  public boolean isDebugEnabled() {
    return isLogEnabled(SeverityLevel.DEBUG, AGENT);
  }

  public boolean isDebugEnabled(Module module) {
    return isLogEnabled(SeverityLevel.DEBUG, module);
  }

  public boolean isErrorEnabled(Module module) {
    return isLogEnabled(SeverityLevel.ERROR, module);
  }

  public boolean isInfoEnabled(Module module) {
    return isLogEnabled(SeverityLevel.INFO, module);
  }

  public boolean isTraceEnabled(Module module) {
    return isLogEnabled(SeverityLevel.TRACE, module);
  }

  public boolean isVerboseEnabled(Module module) {
    return isLogEnabled(SeverityLevel.VERBOSE, module);
  }

  public boolean isWarningEnabled(Module module) {
    return isLogEnabled(SeverityLevel.WARN, module);
  }
}
