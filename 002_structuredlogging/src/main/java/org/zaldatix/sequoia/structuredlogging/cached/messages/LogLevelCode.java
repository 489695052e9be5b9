package org.zaldatix.sequoia.structuredlogging.cached.messages;

public enum LogLevelCode {
    OFF,
    FATGAL,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
    ALL
}
