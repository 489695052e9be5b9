package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.LoggerFactory;

public class AuditLoggerFactory {
    // The DestinationCategory.AUDIT tag is added by the AuditLogger constructor
    public static AuditLogger getLogger(Class clazz) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(clazz));
        return log;
    }
    
    public static AuditLogger getLogger(Class clazz, OriginCategory origin) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(clazz), origin);
        return log;
    }

    public static AuditLogger getLogger(Class clazz, DestinationCategorySet destinations) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(clazz), destinations);
        return log;
    }
    
    public static AuditLogger getLogger(Class clazz, DestinationCategorySet destinations,
            OriginCategory origin) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(clazz), destinations, origin);
        return log;
    }

    public static AuditLogger getLogger(String name) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(name));
        return log;
    }
    
    public static AuditLogger getLogger(String name, OriginCategory origin) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(name), origin);
        return log;
    }

    public static AuditLogger getLogger(String name, DestinationCategorySet destinations) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(name), destinations);
        return log;
    }
    
    public static AuditLogger getLogger(String name, DestinationCategorySet destinations,
            OriginCategory origin) {
        AuditLogger log = new AuditLogger(LoggerFactory.getLogger(name), destinations, origin);
        return log;
    }
}
