/*
 * Reads three agent properties through AgentProperties (under the "zos.qa." prefix), turns each
 * into a validated value, and falls back to a default with a printed warning when a value is
 * unusable. The constructor then announces the settings at most once per loaded class, guarded by
 * a static flag that all instances share. Messages go to standard output only when debugging is
 * enabled and the configured level reaches the message's level.
 */
package com.ca.apm.agent.extension.zos.tools;

import com.wily.introscope.agent.IAgent;

/**
 * Controls the printing of debugging information to standard output
 * based on configured properties.
 */
public final class DebugController {
    private boolean enabled;
    private DebugLevel level;
    private long commareaScale;
    private static boolean propertiesReported = false;

    public DebugController(IAgent agent) {
        AgentProperties properties = new AgentProperties(agent);
        String enabled = properties.valueWithDefault("debug.enable", "false");
        String level = properties.valueWithDefault("debug.level", "info");
        String commareaScale = properties.valueWithDefault("ctg.commarea.scale", "1");

        // All three fields must be assigned before reportPropertiesOnce, because it reads enabled,
        // level and commareaScale. Warnings from the sanitizers call print directly, so they
        // appear even when debugging is disabled.
        this.enabled = sanitizedEnabled(enabled);
        this.level = sanitizedLevel(level);
        this.commareaScale = sanitizedCommareaScale(commareaScale);

        reportPropertiesOnce();
    }

    public boolean enabled() {
        return enabled;
    }

    public long commareaScale() {
        return commareaScale;
    }

    public void printInfo(String message) {
        printForLevel(message, DebugLevel.INFO);
    }

    public void printDetail(String message) {
        printForLevel(message, DebugLevel.DETAIL);
    }

    public void printDeep(String message) {
        printForLevel(message, DebugLevel.DEEP);
    }

    /**
     * Matching ignores case, so "TRUE" enables debugging, while "yes" or "1" prints a warning and
     * yields false.
     */
    private boolean sanitizedEnabled(String enabled) {
        final boolean DEFAULT_ENABLED = false;

        String lowercaseValue = enabled.toLowerCase();
        if (lowercaseValue.equals("true")) {
            return true;
        } else if (lowercaseValue.equals("false")) {
            return false;
        }

        print("Debug enabling '" + enabled + "' is not recognized. Using " + DEFAULT_ENABLED + ".");

        return DEFAULT_ENABLED;
    }

    private DebugLevel sanitizedLevel(String level) {
        final DebugLevel DEFAULT_LEVEL = DebugLevel.INFO;
        
        String lowercaseValue = level.toLowerCase();
        if (lowercaseValue.equals("info")) {
            return DebugLevel.INFO;
        } else if (lowercaseValue.equals("detail")) {
            return DebugLevel.DETAIL;
        } else if (lowercaseValue.equals("deep")) {
            return DebugLevel.DEEP;
        }
        
        print("Debug level '" + level + "' is not recognized. Using " + DEFAULT_LEVEL + ".");
        
        return DEFAULT_LEVEL;
    }

    /**
     * "0" or "-5" parse but fall below the minimum, and "abc" or "2.5" throw; each of these gives
     * 1.
     */
    private long sanitizedCommareaScale(String commareaScale) {
        final long DEFAULT_SCALE = 1;
        final long MINIMUM_SCALE = 1;

        long result;
        try {
            result = Long.parseLong(commareaScale);
        } catch(NumberFormatException e) {
            print("Debug commarea scale '" + commareaScale + "' is not a valid number. Using " + DEFAULT_SCALE + ".");
            return DEFAULT_SCALE;
        }

        if (result >= MINIMUM_SCALE) {
            return result;
        } else {
            print("Debug commarea scale '" + commareaScale + "' isn't large enough. Using " + DEFAULT_SCALE + ".");
            return DEFAULT_SCALE;
        }
    }

    private void reportPropertiesOnce() {
        // The class lock, since the flag is static and every controller shares it.
        synchronized (DebugController.class) {
            // The flag is only set while enabled, so a disabled controller leaves it false and a
            // later enabled one still reports. The two detail lines show only at the detail or
            // deep level.
            if (enabled() && !propertiesReported) {
                print("Debugging is enabled");
                printDetail("Debug level is " + level);
                printDetail("Commarea scale is " + commareaScale);

                propertiesReported = true;
            }
        }
    }

    private void printForLevel(String message, DebugLevel minimumLevel) {
        // With level DETAIL (20), info (10) and detail (20) messages print, but deep (30) messages
        // do not.
        if (enabled() && level.isAtLeast(minimumLevel)) {
            print(message);
        }
    }

    /**
     * Unconditional output, tagged with the calling thread's name, for example "   ---> WILY :
     * main : Debugging is enabled".
     */
    private void print(String message) {
        final String MESSAGE_PREFIX = "   ---> WILY";
        final String SEPARATOR = " : ";
        StringBuffer buffer = new StringBuffer();
        buffer.append(MESSAGE_PREFIX);
        buffer.append(SEPARATOR);
        buffer.append(Thread.currentThread().getName());
        buffer.append(SEPARATOR);
        buffer.append(message);
        System.out.println(buffer.toString());
    }
}
