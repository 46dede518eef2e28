/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util.properties;

import com.wily.introscope.agent.trace.INameFormatter;

import java.util.Map;

/** A tracer's directive: its metric name template, name formatter and parameters. */
public class AttributeListing {
  private final String name;
  private final INameFormatter nameFormatter;
  private final Map<String, String> parameters;

  public AttributeListing(String name, INameFormatter nameFormatter, Map<String, String> parameters) {
    this.name = name;
    this.nameFormatter = nameFormatter;
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public INameFormatter getNameFormatter() {
    return nameFormatter;
  }

  public String getParameter(String key) {
    return parameters.get(key);
  }
}
