/*
 * Base class for per-invocation trace listeners. Tracer makes one instance through getInstance for
 * each traced call, then calls start on entry and finish on exit with the same InvocationData.
 * start records the wall-clock start time and runs the subclass entry hook. finish runs only if
 * start completed: it captures the elapsed time and then runs the required exit hook. Subclasses
 * read the call's names through an InvocationContext, write metrics through a MetricWriter and log
 * through the tracer's feedback channel, all of which are set up during initialization.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public abstract class Listener {
  private IModuleFeedbackChannel feedback;
  private InvocationContext context;
  private MetricWriter metricWriter;
  /**
   * Set only by initialize, so an instance created without getInstance keeps it false, and start
   * then returns at once.
   */
  private boolean initializationDone;
  /**
   * Reset on every start call and set only after both entry steps finish, so finish does its work
   * only for a call whose entry completed.
   */
  private boolean startWasSuccessful;
  /**
   * Elapsed wall-clock time of the current call, filled in by finish before handleMethodExit runs;
   * it is zero until then.
   */
  private long elapsedTime;

  public static Listener getInstance(Class listenerClass, Tracer tracer, InvocationData data)
      throws Exception
  {
    // Needs an accessible no-argument constructor. A failure to create or cast the instance
    // reaches the caller, and Tracer then skips that listener for this call.
    Listener listener = (Listener) listenerClass.newInstance();
    // Initialization runs before the instance is returned, so the caller can already use
    // isInterested and the context getters.
    listener.initialize(tracer, data);
    return listener;
  }

  private void initialize(Tracer tracer, InvocationData data) {
    feedback = tracer.getFeedback();
    // The context is built from this call's data, so the name getters below describe the traced
    // call that created this listener.
    context = new InvocationContext(tracer, data);
    metricWriter = new MetricWriter(tracer);
    initializationDone = true;
  }

  protected boolean isInterested() {
    // By default every call is accepted; a subclass that overrides this to return false is dropped
    // by Tracer before start.
    return true;
  }

  public void start(InvocationData data) {
    startWasSuccessful = false;

    if (initializationDone == false) {
      return;
    }

    try {
      // The start time has to be stored before the entry hook so that the exit step can compute
      // the elapsed time from it.
      setMethodEntryData(data);
      handleMethodEntry(data);
      startWasSuccessful = true;
    } catch (NullPointerException nullPointerException) {
      // Only NullPointerException is caught. Any other exception from the entry steps leaves
      // startWasSuccessful false and passes to Tracer.startTrace, which then starts no further
      // listeners.
      logError("Method entry failed, so this call's exit is not handled: " + nullPointerException);
    }
  }

  private void setMethodEntryData(InvocationData data) {
    data.storeWallClockStartTime();
  }

  protected void handleMethodEntry(InvocationData data) {}

  public void finish(InvocationData data) {
    if (startWasSuccessful == false) {
      return;
    }

    // The elapsed time is read before the exit hook so that getElapsedTime and
    // writeAverageResponseTime report this call's duration.
    setMethodExitData(data);
    handleMethodExit(data);
  }

  private void setMethodExitData(InvocationData data) {
    // Takes the int value from InvocationData and widens it to long.
    elapsedTime = data.getWallClockElapsedTimeAsInt();
  }

  protected abstract void handleMethodExit(InvocationData data);

  protected String getClassName() {
    return context.getClassName();
  }

  protected String getMethodName() {
    return context.getMethodName();
  }

  protected String getMethodSignature() {
    return context.getMethodSignature();
  }

  protected String getObjectId() {
    return context.getObjectId();
  }

  protected String getPbdMetricName() {
    return context.getPbdMetricName();
  }

  protected String getSimpleClassName() {
    return context.getSimpleClassName();
  }

  protected boolean classNameIs(String expectedClassName) {
    return is(getClassName(), expectedClassName);
  }

  protected boolean methodNameIs(String expectedMethodName) {
    return is(getMethodName(), expectedMethodName);
  }

  protected boolean methodSignatureIs(String expectedMethodSignature) {
    return is(getMethodSignature(), expectedMethodSignature);
  }

  protected boolean objectIdIs(String expectedObjectId) {
    return is(getObjectId(), expectedObjectId);
  }

  protected boolean pbdMetricNameIs(String expectedPbdMetricName) {
    return is(getPbdMetricName(), expectedPbdMetricName);
  }

  protected boolean simpleClassNameIs(String expectedSimpleClassName) {
    return is(getSimpleClassName(), expectedSimpleClassName);
  }

  protected boolean classNameContains(String expectedSubclassName) {
    return contains(getClassName(), expectedSubclassName);
  }

  protected boolean methodNameContains(String expectedSubmethodName) {
    return contains(getMethodName(), expectedSubmethodName);
  }

  protected boolean methodSignatureContains(String expectedSubmethodSignature) {
    return contains(getMethodSignature(), expectedSubmethodSignature);
  }

  protected boolean objectIdContains(String expectedSubobjectId) {
    return contains(getObjectId(), expectedSubobjectId);
  }

  protected boolean pbdMetricNameContains(String expectedSubpbdMetricName) {
    return contains(getPbdMetricName(), expectedSubpbdMetricName);
  }

  protected boolean simpleClassNameContains(String expectedSubSimpleClassName) {
    return contains(getSimpleClassName(), expectedSubSimpleClassName);
  }

  protected boolean classNameStartsWith(String expectedClassPrefix) {
    return startsWith(getClassName(), expectedClassPrefix);
  }

  protected boolean methodNameStartsWith(String expectedMethodPrefix) {
    return startsWith(getMethodName(), expectedMethodPrefix);
  }

  protected boolean methodSignatureStartsWith(String expectedMethodSignaturePrefix) {
    return startsWith(getMethodSignature(), expectedMethodSignaturePrefix);
  }

  protected boolean objectIdStartsWith(String expectedObjectPrefix) {
    return startsWith(getObjectId(), expectedObjectPrefix);
  }

  protected boolean pbdMetricNameStartsWith(String expectedPbdMetricPrefix) {
    return startsWith(getPbdMetricName(), expectedPbdMetricPrefix);
  }

  protected boolean simpleClassNameStartsWith(String expectedSimpleClassPrefix) {
    return startsWith(getSimpleClassName(), expectedSimpleClassPrefix);
  }

  private boolean is(String actualValue, String expectedValue) {
    // A null actual value gives false instead of throwing; a null expected value also gives false,
    // since equals(null) is false.
    return actualValue != null && actualValue.equals(expectedValue);
  }

  private boolean contains(String actualValue, String expectedValue) {
    // A null actual value gives false, but a null expected value throws NullPointerException from
    // String.contains; startsWith below behaves the same way.
    return actualValue != null && actualValue.contains(expectedValue);
  }

  private boolean startsWith(String actualValue, String expectedValue) {
    return actualValue != null && actualValue.startsWith(expectedValue);
  }

  protected long getElapsedTime() {
    return elapsedTime;
  }

  protected void writeLong(String metricName, long value) {
    metricWriter.writeLong(metricName, value);
  }

  protected void writeLongDelta(String metricName, long value) {
    metricWriter.writeLongDelta(metricName, value);
  }

  protected void writeInt(String metricName, int value) {
    metricWriter.writeInt(metricName, value);
  }

  protected void writeIntDelta(String metricName, int value) {
    metricWriter.writeIntDelta(metricName, value);
  }

  protected void writeString(String metricName, String value) {
    metricWriter.writeString(metricName, value);
  }

  protected void writeAverageResponseTime(String metricName) {
    // Uses the elapsed time captured in finish; before finish runs, that value is still zero.
    metricWriter.writeAverageResponseTime(metricName, getElapsedTime());
  }

  protected void writeResponsesPerInterval(String metricName) {
    metricWriter.writeResponsesPerInterval(metricName);
  }

  protected void increment(String metricName) {
    metricWriter.increment(metricName);
  }

  protected void incrementInt(String metricName) {
    metricWriter.incrementInt(metricName);
  }

  protected void decrement(String metricName) {
    metricWriter.decrement(metricName);
  }

  protected void decrementInt(String metricName) {
    metricWriter.decrementInt(metricName);
  }

  protected void logInfo(String message) {
    // The feedback field is set only in initialize, so these log helpers need an instance that was
    // created through getInstance.
    feedback.info(message);
  }

  protected void logWarn(String message) {
    feedback.warn(message);
  }

  protected void logError(String message) {
    feedback.error(message);
  }

  protected void logDebug(String message) {
    feedback.debug(message);
  }
}
