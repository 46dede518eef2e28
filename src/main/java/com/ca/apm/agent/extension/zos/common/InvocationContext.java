package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

/**
 * What a listener knows of one traced call: the probe's class, method and signature, the traced
 * object's id (its toString) and the metric name the tracer's directive gives it.
 */
final class InvocationContext {
  private final String className;
  private final String methodName;
  private final String methodSignature;
  private final String objectId;
  private final String pbdMetricName;

  InvocationContext(Tracer tracer, InvocationData data) {
    ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
    className = probe.getRuntimePackageAndClassName();
    methodName = probe.getProbeMethodName();
    methodSignature = probe.getProbeMethodDescriptor();
    Object invocationObject = data.getInvocationObject();
    objectId = invocationObject == null ? null : invocationObject.toString();
    pbdMetricName = tracer.pbdMetricNameFor(data);
  }

  String getClassName() {
    return className;
  }

  String getMethodName() {
    return methodName;
  }

  String getMethodSignature() {
    return methodSignature;
  }

  String getObjectId() {
    return objectId;
  }

  String getPbdMetricName() {
    return pbdMetricName;
  }

  String getSimpleClassName() {
    return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
  }
}
