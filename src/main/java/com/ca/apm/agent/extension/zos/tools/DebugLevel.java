package com.ca.apm.agent.extension.zos.tools;

/**
 * Represents a particular level of detail to use when
 * logging debugging output from the CA APM Agent.
 */
public final class DebugLevel {
    private final String name;
    private final int level;

    private DebugLevel(String name, int level) {
        this.name = name;
        this.level = level;
    }

    /**
     * Levels are compared only by these numbers, so any new level needs a value placing it in the
     * intended order.
     */
    public static final DebugLevel INFO = new DebugLevel("info", 10);
    public static final DebugLevel DETAIL = new DebugLevel("detail", 20);
    public static final DebugLevel DEEP = new DebugLevel("deep", 30);

    @Override
    public String toString() {
        return name;
    }

    /**
     * This is true when this level is as verbose as other or more, so DEEP.isAtLeast(INFO) is
     * true.
     */
    public boolean isAtLeast(DebugLevel other) {
        return level >= other.level;
    }
}
