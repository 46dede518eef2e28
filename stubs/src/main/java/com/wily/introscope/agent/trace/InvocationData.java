/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

import java.util.HashMap;
import java.util.Map;

/** One traced call: probe, traced object, parameters, outcome, wall-clock times and key/values. */
public class InvocationData {
  private final ProbeInformation probe;
  private final Object invocationObject;
  private final Object[] parameters;
  private final Map<String, Object> values = new HashMap<String, Object>();
  private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
  private String componentName;
  private IInvocationDataParameterCallback parameterCallback;
  private boolean resultAvailable;
  private Object returnValue;
  private Throwable thrown;
  private long startMillis = -1;
  private long startNanos;
  private long finishMillis = -1;
  private long finishNanos;

  public InvocationData(ProbeIdentification probe, Object invocationObject, Object[] parameters) {
    this.probe = new ProbeInformation(probe);
    this.invocationObject = invocationObject;
    this.parameters = parameters;
  }

  /** The call returned: its value is kept and the finish time taken. */
  public void setReturnValue(Object value) {
    returnValue = value;
    resultAvailable = true;
    storeFinishTime();
  }

  /** The call threw: the exception is kept and the finish time taken. */
  public void setThrownException(Throwable exception) {
    thrown = exception;
    storeFinishTime();
  }

  private void storeFinishTime() {
    finishMillis = System.currentTimeMillis();
    finishNanos = System.nanoTime();
  }

  public void storeWallClockStartTime() {
    startMillis = System.currentTimeMillis();
    startNanos = System.nanoTime();
  }

  public long getWallClockStartTime() {
    return startMillis;
  }

  public long getWallClockFinishTime() {
    return finishMillis;
  }

  public long getWallClockElapsedTime() {
    return finishMillis - startMillis;
  }

  public int getWallClockElapsedTimeAsInt() {
    return (int) getWallClockElapsedTime();
  }

  public long getWallClockElapsedTimeNanos() {
    return finishNanos - startNanos;
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }

  public Object getInvocationObject() {
    return invocationObject;
  }

  public ProbeInformation getProbeInformation() {
    return probe;
  }

  /** No earlier tracer names the call here. */
  public String getOriginalComponentName() {
    return null;
  }

  public void setComponentName(String name) {
    componentName = name;
  }

  public void setComponentNameAt(String name, int tracerIndex) {
    componentNames.put(tracerIndex, name);
  }

  public String getComponentNameAt(int tracerIndex) {
    return componentNames.get(tracerIndex);
  }

  /** No concurrent-invocation counter is kept per tracer here. */
  public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int tracerIndex) {
    return null;
  }

  public boolean hasInvocationThrownException() {
    return thrown != null;
  }

  public Throwable getInvocationThrownException() {
    return thrown;
  }

  public boolean hasMethodResultAvailable() {
    return resultAvailable;
  }

  public Object getInvocationReturnValueAsObject() {
    return returnValue;
  }

  public Object getInvocationParameterAsObject(int index) {
    return parameters[index];
  }

  public int getInvocationParameterCount() {
    return parameters.length;
  }

  public void setParameterCallback(IInvocationDataParameterCallback callback) {
    parameterCallback = callback;
  }

  public IInvocationDataParameterCallback getParameterCallback() {
    return parameterCallback;
  }
}
