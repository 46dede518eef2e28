/* Stand-in of the monitoring agent's API (the agent is a host program, not rebuilt here). */
package com.wily.util.properties;

import java.util.Properties;

/** The agent's properties. */
public class IndexedProperties {
  private final Properties properties;

  public IndexedProperties(Properties properties) {
    this.properties = properties;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public boolean getBooleanProperty(String key) {
    return getBooleanProperty(key, false);
  }

  public int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
