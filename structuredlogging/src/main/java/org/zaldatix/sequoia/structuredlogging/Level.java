package org.zaldatix.sequoia.structuredlogging;

/**
 * Logging levels, with the int values that {@link LoggerWrapper} switches on.
 */
public enum Level {
    /**
     * OFF and ALL take the int extremes, so they lie above and below every other level.
     */
    OFF(Integer.MAX_VALUE),
    FATAL(50000),
    ERROR(40000),
    WARN(30000),
    INFO(20000),
    DEBUG(10000),
    TRACE(5000),
    ALL(Integer.MIN_VALUE);

    private final int intLevel;

    Level(int intLevel) {
        this.intLevel = intLevel;
    }

    public int toInt() {
        return intLevel;
    }
}
