/*
 * Static factory that wraps an SLF4J logger, looked up by class or by name, in a new AuditLogger,
 * optionally adding extra destinations and an origin category. The class-based and name-based
 * overloads pair up one to one. Each call builds a fresh AuditLogger, so a default level set on
 * one returned instance is not shared with loggers obtained by later calls.
 */
package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.LoggerFactory;

public class AuditLoggerFactory {
    // The DestinationCategory.AUDIT tag is added by the AuditLogger constructor
    public static AuditLogger getLogger(Class clazz) {
        return new AuditLogger(LoggerFactory.getLogger(clazz));
    }
    
    public static AuditLogger getLogger(Class clazz, OriginCategory origin) {
        return new AuditLogger(LoggerFactory.getLogger(clazz), origin);
    }

    public static AuditLogger getLogger(Class clazz, DestinationCategorySet destinations) {
        return new AuditLogger(LoggerFactory.getLogger(clazz), destinations);
    }
    
    public static AuditLogger getLogger(Class clazz, DestinationCategorySet destinations,
            OriginCategory origin) {
        return new AuditLogger(LoggerFactory.getLogger(clazz), destinations, origin);
    }

    public static AuditLogger getLogger(String name) {
        return new AuditLogger(LoggerFactory.getLogger(name));
    }
    
    public static AuditLogger getLogger(String name, OriginCategory origin) {
        return new AuditLogger(LoggerFactory.getLogger(name), origin);
    }

    public static AuditLogger getLogger(String name, DestinationCategorySet destinations) {
        return new AuditLogger(LoggerFactory.getLogger(name), destinations);
    }
    
    public static AuditLogger getLogger(String name, DestinationCategorySet destinations,
            OriginCategory origin) {
        return new AuditLogger(LoggerFactory.getLogger(name), destinations, origin);
    }
}
