/*
 * Wraps the agent's module feedback channel in one shared logger that puts the calling thread's
 * name in front of each message and quietly drops calls when there is no channel. The static
 * logger is built while the class initializes. Its constructor looks up the agent through
 * AgentShim once and keeps whatever channel it gets, so a channel that is missing at that moment
 * stays missing for the life of the class. Overloads that take no Module log under a new module
 * named "Mainframe". The debug, info and warn paths check that module's level before they forward
 * the message.
 */
package com.ca.apm.agent.extension.ctg.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.feedback.SeverityLevel;

/**
 * This class is used to manage the logging in the agent. It wraps the
 * App Agent's IModuleFeedbackChannel and drops messages when an App Agent
 * feedback channel is not available.
 * 
 */
public class LoggerUtils {
  /* The Constants */
  private static final String SEPERATOR = " -> ";
  
  /* The Attributes */
  private static ProtectedLogger sLogger = new ProtectedLogger();
  
  /**
   * Default Constructor
   */
  private LoggerUtils() {
    // The constructor is private and no code in this class creates an instance, so all use goes
    // through the static methods and the shared logger.
    super();
  }
  
  /**
   * Utility to get the introscope agent object.
   */
  public static IAgent getAgent() {
    // Starts as null and stays null when the lookup fails, so every caller of this method has to
    // handle a null result.
    IAgent agent = null;
    try {
      agent = AgentShim.getAgent();
    } catch (AgentNotAvailableException exception) {
      /* The logger is still being created while the class initializes */
      if (sLogger != null) {
        // Once initialization is done, the failure is reported through the wrapper, which drops it
        // when its channel is null. Calling getLogger() while sLogger is still unset would
        // dereference null, which is what the check above avoids.
        getLogger().debug(exception.getMessage(), exception);
      }
    }
    // Returns null when AgentShim threw, so getAgentLogger and the wrapper treat a missing agent
    // the same way as a missing channel.
    return agent;
  }
  
  /**
   * Returns the presently configured IModuleFeedbackChannel for this agent.
   * 
   * @return IModuleFeedbackChannel
   */
  public static IModuleFeedbackChannel getAgentLogger() {
    IModuleFeedbackChannel channel = null;
    IAgent agent = getAgent();
    if (agent != null) {
      // Only reached with a live agent; otherwise the channel stays null, which the wrapper reads
      // as logging turned off.
      channel = agent.IAgent_getModuleFeedback();
    }
    return channel;
  }
  
  /**
   * This method will create an module instance for logging this instance.
   * 
   * @return Module
   */
  private static Module getModule() {
    // Builds a new Module object on every call, so each overload without a module and each level
    // check allocates one. All of them carry the same name.
    return new Module("Mainframe");
  }
  
  /**
   * Returns a designated IModuleFeedbackChannel for logging the current module
   * through the agent's channel.
   * 
   * @return IModuleFeedbackChannel
   */
  public static IModuleFeedbackChannel getLogger() {
    // Hands out the shared wrapper rather than the agent's channel itself, so callers always get
    // the thread-name prefix and the null-channel guard.
    return sLogger;
  }
  
  /**
   * This class is a minimal reference to the App Agent's Log
   * 
   */
  private static class ProtectedLogger implements IModuleFeedbackChannel {
    
    /* The Attributes */
    private final IModuleFeedbackChannel channel;
    
    /**
     * The Default Constructor.
     */
    public ProtectedLogger() {
      // The channel is fetched only here and the field is final, so the wrapper never picks up an
      // agent that becomes available later. With no channel, every logging call does nothing and
      // every query returns null or false.
      super();
      
      /* Initialize the Log Channel */
      channel = getFeedbackChannel();
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#debug(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void debug(Module module, String message) {
      // The gate is isDebugEnabled(), which asks only about the Mainframe module. A message for a
      // different module is therefore logged only when Mainframe has debug on, though it is still
      // sent under the module passed in. On thread "worker-1", the message "opened" becomes
      // "worker-1 -> opened".
      if (isDebugEnabled() && channel != null) {
        channel.debug(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#debug(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void debug(Module module, String message, Throwable t) {
      if (isDebugEnabled() && channel != null) {
        // Same gate and prefix as the two-argument form; the throwable is passed along unchanged.
        channel.debug(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#debug(java.lang.String)
     */
    @Override
    public void debug(String message) {
      if (isDebugEnabled() && channel != null) {
        // Uses the shared Mainframe module for both the level check and the message itself.
        channel.debug(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#debug(java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void debug(String message, Throwable t) {
      if (isDebugEnabled() && channel != null) {
        channel.debug(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#debug(java.lang.Throwable)
     */
    @Override
    public void debug(Throwable t) {
      if (isDebugEnabled() && channel != null) {
        // Sends the throwable's own message with no thread-name prefix, unlike the overloads that
        // take a String.
        channel.debug(LoggerUtils.getModule(), t.getMessage(), t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#error(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void error(Module module, String message) {
      // Error messages are not gated by any level check in this wrapper; any filtering is left to
      // the agent's channel.
      if (channel != null) {
        channel.error(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#error(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void error(Module module, String message, Throwable t) {
      if (channel != null) {
        channel.error(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#error(java.lang.String)
     */
    @Override
    public void error(String message) {
      if (channel != null) {
        channel.error(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#error(java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void error(String message, Throwable t) {
      if (channel != null) {
        channel.error(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#error(java.lang.Throwable)
     */
    @Override
    public void error(Throwable t) {
      if (channel != null) {
        // Like debug(Throwable), this passes t.getMessage() with no thread-name prefix.
        channel.error(LoggerUtils.getModule(), t.getMessage(), t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#getApplicationName()
     */
    @Override
    public String getApplicationName() {
      String appName = null;
      if (channel != null) {
        // The wrapper returns null when it has no channel; the other query methods below that
        // return objects follow the same rule.
        appName = channel.getApplicationName();
      }
      return appName;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#getEffectiveLevel(com.wily
     * .util.feedback.Module)
     */
    @Override
    public SeverityLevel getEffectiveLevel(Module module) {
      SeverityLevel level = null;
      if (channel != null) {
        // Without a channel the result is null rather than a default level, so callers must handle
        // null.
        level = channel.getEffectiveLevel(module);
      }
      return level;
    }
    
    /**
     * This method will return the App Agent's Log
     * 
     * @return IModuleFeedbackChannel
     */
    private synchronized IModuleFeedbackChannel getFeedbackChannel() {
      // Called only from the constructor, so it runs once for each wrapper. getAgentLogger returns
      // null when the agent cannot be reached.
      return LoggerUtils.getAgentLogger();
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#getLevel(com.wily.util.feedback
     * .Module)
     */
    @Override
    public SeverityLevel getLevel(Module module) {
      SeverityLevel level = null;
      if (channel != null) {
        level = channel.getLevel(module);
      }
      return level;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#getModuleName()
     */
    @Override
    public String getModuleName() {
      String name = null;
      if (channel != null) {
        name = channel.getModuleName();
      }
      return name;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#info(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void info(Module module, String message) {
      // The gate checks the info level of the Mainframe module even when another module is passed
      // in. The message is then sent under the passed module.
      if (isInfoEnabled(LoggerUtils.getModule()) && channel != null) {
        channel.info(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#info(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void info(Module module, String message, Throwable t) {
      if (isInfoEnabled(LoggerUtils.getModule()) && channel != null) {
        channel.info(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#info(java.lang.String)
     */
    @Override
    public void info(String message) {
      if (isInfoEnabled(LoggerUtils.getModule()) && channel != null) {
        // Both the level check and the message use the Mainframe module.
        channel.info(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#info(java.lang.String,
     * java.lang.Throwable)
     */
    public void info(String message, Throwable t) {
      if (isInfoEnabled(LoggerUtils.getModule()) && channel != null) {
        channel.info(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled() {
      boolean debug = false;
      if (channel != null) {
        // The no-argument form always asks about the Mainframe module. Every debug overload above
        // uses it as its gate.
        debug = channel.isDebugEnabled(LoggerUtils.getModule());
      }
      return debug;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isDebugEnabled(com.wily.util
     * .feedback .Module)
     */
    @Override
    public boolean isDebugEnabled(Module module) {
      boolean debug = false;
      if (channel != null) {
        // Returns false when there is no channel, as the other level queries do.
        debug = channel.isDebugEnabled(module);
      }
      return debug;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isErrorEnabled(com.wily.util
     * .feedback .Module)
     */
    @Override
    public boolean isErrorEnabled(Module module) {
      boolean error = false;
      if (channel != null) {
        error = channel.isErrorEnabled(module);
      }
      return error;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isInfoEnabled(com.wily.util
     * .feedback .Module)
     */
    @Override
    public boolean isInfoEnabled(Module module) {
      boolean info = false;
      if (channel != null) {
        // Returns false without a channel, so the info methods stop at their level check and never
        // get to their own null test.
        info = channel.isInfoEnabled(module);
      }
      return info;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isLogEnabled(com.wily.util.feedback
     * .SeverityLevel, com.wily.util.feedback.Module)
     */
    @Override
    public boolean isLogEnabled(SeverityLevel levelRef, Module modRef) {
      boolean log = false;
      if (channel != null) {
        // Forwarded unchanged. With no channel it reports false for every level and module.
        log = channel.isLogEnabled(levelRef, modRef);
      }
      return log;
    }
    
    /**
     * This method is used to identify if this logger is currently tracing.
     * 
     * @return boolean
     */
    public boolean isTraceEnabled() {
      boolean trace = false;
      if (channel != null) {
        // Same fixed-module rule as isDebugEnabled(); the trace methods below do not call it
        // before sending.
        trace = channel.isTraceEnabled(LoggerUtils.getModule());
      }
      return trace;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isTraceEnabled(com.wily.util
     * .feedback .Module)
     */
    @Override
    public boolean isTraceEnabled(Module module) {
      boolean trace = false;
      if (channel != null) {
        trace = channel.isTraceEnabled(module);
      }
      return trace;
    }
    
    /**
     * This method is used to identify if this logger is currently verbose.
     * 
     * @return boolean
     */
    public boolean isVerboseEnabled() {
      boolean verbose = false;
      if (channel != null) {
        // Asks about the Mainframe module only; the verbose methods below send without calling it.
        verbose = channel.isVerboseEnabled(LoggerUtils.getModule());
      }
      return verbose;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isVerboseEnabled(com.wily
     * .util.feedback .Module)
     */
    @Override
    public boolean isVerboseEnabled(Module module) {
      boolean verbose = false;
      if (channel != null) {
        verbose = channel.isVerboseEnabled(module);
      }
      return verbose;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#isWarningEnabled(com.wily
     * .util.feedback .Module)
     */
    @Override
    public boolean isWarningEnabled(Module module) {
      boolean warn = false;
      if (channel != null) {
        // Serves as the gate for all four warn overloads, which always call it with the Mainframe
        // module.
        warn = channel.isWarningEnabled(module);
      }
      return warn;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#log(com.wily.util.feedback
     * .SeverityLevel, com.wily.util.feedback.Module, java.lang.String)
     */
    @Override
    public void log(SeverityLevel severityLevel, Module module, String message) {
      if (channel != null) {
        // The log and logImmediate forms send any severity with the thread prefix and leave the
        // level decision to the channel.
        channel.log(severityLevel, module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#log(com.wily.util.feedback
     * .SeverityLevel, com.wily.util.feedback.Module, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void log(SeverityLevel severityLevel, Module module, String message, Throwable t) {
      if (channel != null) {
        channel.log(severityLevel, module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#log(com.wily.util.feedback
     * .SeverityLevel, java.lang.String)
     */
    public void log(SeverityLevel severityLevel, String message) {
      if (channel != null) {
        channel.log(severityLevel, LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#log(com.wily.util.feedback
     * .SeverityLevel, java.lang.String, java.lang.Throwable)
     */
    public void log(SeverityLevel severityLevel, String message, Throwable t) {
      if (channel != null) {
        channel.log(severityLevel, LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#logImmediate(com.wily.util
     * .feedback.SeverityLevel, com.wily.util.feedback.Module, java.lang.String)
     */
    @Override
    public void logImmediate(SeverityLevel severityLevel, Module module, String message) {
      if (channel != null) {
        // Same prefixing as log; how an immediate log differs is up to the agent's channel.
        channel.logImmediate(severityLevel, module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#logImmediate(com.wily.util
     * .feedback.SeverityLevel, com.wily.util.feedback.Module, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    public void logImmediate(SeverityLevel severityLevel, Module module, String message, Throwable t) {
      if (channel != null) {
        channel.logImmediate(severityLevel, module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#setLevel(com.wily.util.feedback
     * .SeverityLevel, com.wily.util.feedback.Module)
     */
    @Override
    public void setLevel(SeverityLevel levelRef, Module modRef) {
      if (channel != null) {
        // Forwards the level change to the agent's channel; the call is ignored when there is no
        // channel.
        channel.setLevel(levelRef, modRef);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#trace(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void trace(Module module, String message) {
      if (channel != null) {
        // Trace messages are sent without any level check in this wrapper, only the null-channel
        // guard.
        channel.trace(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#trace(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void trace(Module module, String message, Throwable t) {
      if (channel != null) {
        channel.trace(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#trace(java.lang.String)
     */
    public void trace(String message) {
      if (channel != null) {
        channel.trace(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#verbose(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void verbose(Module module, String message) {
      if (channel != null) {
        // Verbose messages, like trace messages, are sent without a level check here.
        channel.verbose(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#verbose(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void verbose(Module module, String message, Throwable t) {
      if (channel != null) {
        channel.verbose(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String)
     */
    @Override
    public void verbose(String message) {
      if (channel != null) {
        channel.verbose(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#verbose(java.lang.String,
     * java.lang.Throwable)
     */
    public void verbose(String message, Throwable t) {
      if (channel != null) {
        channel.verbose(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#verbose(java.lang.Throwable)
     */
    public void verbose(Throwable t) {
      if (channel != null) {
        // No thread-name prefix, as with the other overloads that take only a Throwable.
        channel.verbose(LoggerUtils.getModule(), t.getMessage(), t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#warn(com.wily.util.feedback
     * .Module, java.lang.String)
     */
    @Override
    public void warn(Module module, String message) {
      if (isWarningEnabled(LoggerUtils.getModule()) && channel != null) {
        // The warning gate checks the Mainframe module even when another module is passed in.
        channel.warn(module, Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#warn(com.wily.util.feedback
     * .Module, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void warn(Module module, String message, Throwable t) {
      if (isWarningEnabled(LoggerUtils.getModule()) && channel != null) {
        channel.warn(module, Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#warn(java.lang.String)
     */
    @Override
    public void warn(String message) {
      if (isWarningEnabled(LoggerUtils.getModule()) && channel != null) {
        channel.warn(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message);
      }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.wily.util.feedback.IModuleFeedbackChannel#warn(java.lang.String,
     * java.lang.Throwable)
     */
    public void warn(String message, Throwable t) {
      if (isWarningEnabled(LoggerUtils.getModule()) && channel != null) {
        // Same gate as the other warn overloads; the throwable goes through unchanged.
        channel.warn(LoggerUtils.getModule(), Thread.currentThread().getName() + SEPERATOR + message, t);
      }
    }
    
  }
}
