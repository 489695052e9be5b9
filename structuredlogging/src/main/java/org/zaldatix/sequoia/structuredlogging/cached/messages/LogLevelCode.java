/*
 * Message levels; CachedLogger maps each one to Level by constant name.
 */
package org.zaldatix.sequoia.structuredlogging.cached.messages;

public enum LogLevelCode {
    OFF,
    FATAL,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
    ALL
}
