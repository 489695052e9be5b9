/*
 * Logger whose instances always route to the AUDIT destination, plus any destinations given, and
 * whose level-less log calls are sent at a per-instance default level. Each constructor passes its
 * arguments up to ForcedLogger with AUDIT included. Each log override reads defaultLevel at call
 * time and forwards to the superclass's log method that takes a level and has the same shape.
 */
package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class AuditLogger extends ForcedLogger {
    static { FQCN = AuditLogger.class.getName(); }
    
    /**
     * Starts at INFO for each instance. setDefaultLevel changes only this instance and affects
     * only calls made after it.
     */
    private Level defaultLevel = Level.INFO;
    
    protected AuditLogger(Logger logger) {
        super(logger, DestinationCategory.AUDIT);
    }
    
    protected AuditLogger(Logger logger, OriginCategory originCategory) {
        super(logger, DestinationCategory.AUDIT, originCategory);
    }

    protected AuditLogger(Logger logger, DestinationCategorySet destCategories) {
        // EnumSet.of drops duplicates, so a set that already holds AUDIT yields it once. An empty
        // set yields just AUDIT, and {BILLING} becomes {AUDIT, BILLING}.
        super(logger, DestinationCategorySet.of(DestinationCategory.AUDIT, destCategories.toArray(new DestinationCategory[destCategories.size()])));
    }
    
    protected AuditLogger(Logger logger, DestinationCategorySet destCategories, 
            OriginCategory originCategory) {
        super(logger, DestinationCategorySet.of(DestinationCategory.AUDIT, destCategories.toArray(new DestinationCategory[destCategories.size()])), originCategory);
    }
    
    public Level getDefaultLevel() { return defaultLevel; }
    public void setDefaultLevel(Level level) { defaultLevel = level; }
    
    // The level-less log methods log at the default level
    
    @Override
    public void log(String msg) {
        super.log(defaultLevel, msg);
    }
    @Override
    public void log(String format, Object arg) {
        super.log(defaultLevel, format, arg);
    }
    @Override
    public void log(String format, Object arg1, Object arg2) {
        super.log(defaultLevel, format, arg1, arg2);
    }
    @Override
    public void log(String format, Object... argArray) {
        super.log(defaultLevel, format, argArray);
    }
    @Override
    public void log(String msg, Throwable t) {
        super.log(defaultLevel, msg, t);
    }

    @Override
    public void log(Marker marker, String msg) {
        super.log(defaultLevel, marker, msg);
    }

    @Override
    public void log(Marker marker, String format, Object arg) {
        super.log(defaultLevel, marker, format, arg);
    }

    @Override
    public void log(Marker marker, String format, Object arg1, Object arg2) {
        super.log(defaultLevel, marker, format, arg1, arg2);
    }

    @Override
    public void log(Marker marker, String format, Object... argArray) {
        super.log(defaultLevel, marker, format, argArray);
    }

    @Override
    public void log(Marker marker, String msg, Throwable t) {
        super.log(defaultLevel, marker, msg, t);
    }   
}
