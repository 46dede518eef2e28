package com.ca.apm.agent.extension.ctg.util;

/**
 * Separators of metric names: the pipe between path segments and the colon before the metric.
 */
public enum CTGMetric {
  METRIC_PIPE_SEPARATOR("|"),
  METRIC_SEPARATOR(":");

  private final String value;

  CTGMetric(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
