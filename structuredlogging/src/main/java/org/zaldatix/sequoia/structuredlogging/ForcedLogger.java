/*
 * Wraps an SLF4J logger as a StructuredLogger whose enabled checks ask only the wrapped logger,
 * and adds level-less log overloads. Each overload forwards to the inherited log call of the same
 * shape with INFO put in front, so formatting, markers and throwables are handled there. The
 * constructors are protected, so only subclasses and the package can build one. The four variants
 * take one destination category or a set, with or without an origin category, and pass them
 * unchanged to StructuredLogger.
 */
package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * A structured logger whose output depends only on the wrapped logger's level:
 * the origin and destination category switches can't silence it.
 * The level-less log methods log at INFO.
 */
public class ForcedLogger extends StructuredLogger {

    protected ForcedLogger(Logger logger, DestinationCategory destCategory) {
        super(logger, destCategory);
    }

    protected ForcedLogger(Logger logger, DestinationCategory destCategory, OriginCategory originCategory) {
        super(logger, destCategory, originCategory);
    }

    protected ForcedLogger(Logger logger, DestinationCategorySet destCategories) {
        super(logger, destCategories);
    }

    protected ForcedLogger(Logger logger, DestinationCategorySet destCategories, OriginCategory originCategory) {
        super(logger, destCategories, originCategory);
    }

    @Override
    public boolean isLevelEnabled(Level level) {
        // Delegates straight to the wrapped logger held by the base class, so a call goes ahead
        // whenever that logger's level admits it.
        return wrapper.isLevelEnabled(level);
    }

    @Override
    public boolean isLevelEnabled(Level level, Marker marker) {
        // Same as above, with the marker passed on so the wrapped logger can filter on it.
        return wrapper.isLevelEnabled(level, marker);
    }

    public void log(String msg) {
        // All ten level-less overloads follow this pattern, so changing their default level means
        // changing each of them.
        log(Level.INFO, msg);
    }

    public void log(String format, Object arg) {
        log(Level.INFO, format, arg);
    }

    public void log(String format, Object arg1, Object arg2) {
        log(Level.INFO, format, arg1, arg2);
    }

    public void log(String format, Object... argArray) {
        log(Level.INFO, format, argArray);
    }

    public void log(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public void log(Marker marker, String msg) {
        log(Level.INFO, marker, msg);
    }

    public void log(Marker marker, String format, Object arg) {
        log(Level.INFO, marker, format, arg);
    }

    public void log(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.INFO, marker, format, arg1, arg2);
    }

    public void log(Marker marker, String format, Object... argArray) {
        log(Level.INFO, marker, format, argArray);
    }

    public void log(Marker marker, String msg, Throwable t) {
        log(Level.INFO, marker, msg, t);
    }
}
