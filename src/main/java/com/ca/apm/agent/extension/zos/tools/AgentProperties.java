package com.ca.apm.agent.extension.zos.tools;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.IndexedProperties;

/**
 * Provides convenient access to the CA APM Agent properties.
 */
public final class AgentProperties {
    private final IndexedProperties properties;

    public AgentProperties(IAgent agent) {
        properties = agent.IAgent_getIndexedProperties();
    }

    /**
     * Returns the value of the given property's name or the specified default value
     * if the value isn't set.
     *
     * @param name the suffix for a property name beginning with "zos.qa."
     * @param defaultValue the value to use if the specified property isn't set
     * @return the property's value or the default value
     */
    public String valueWithDefault(String name, String defaultValue) {
        String value = property(name);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Reads "zos.qa." + name, so "debug.level" looks up "zos.qa.debug.level". A value that is
     * missing, empty or only whitespace comes back as null, and valueWithDefault then uses the
     * default.
     */
    private String property(String name) {
        final String PROPERTY_NAME_PREFIX = "zos.qa.";
        String fullName = PROPERTY_NAME_PREFIX + name;
        String value = properties.getProperty(fullName);
        if (value == null) {
            return null;
        }
        // Trimming first means "  deep " is returned as "deep" and "   " counts as unset.
        value = value.trim();
        return value.equals("") ? null : value;
    }
}
