/*
 * Abstraction over a logging framework's runtime and file configuration. It reports which
 * framework and config file are in use and reads and sets logger levels by name or by SLF4J
 * Logger. It also finds appender log-file paths and parses logger names and levels out of
 * configuration lines. getLoggerLevelFromConfigFile and getLogFilePathFromConfigFile take the file
 * and its type as parameters rather than using the stored config file.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

public interface ILoggingUtil {
    LoggingUtil.LoggingFramework getFramework();
    
    void setConfigFile(File configFile);
    File getConfigFile();
    LoggingUtil.ConfigFileType getConfigFileType();
    
    List<Logger> getLoggerList();
    Level getLoggerLevel(String loggerName);
    Level getLoggerEffectiveLevel(String loggerName);
    Level getLoggerLevel(Logger logger);
    Level getLoggerEffectiveLevel(Logger logger);
    boolean setLoggerLevel(String loggerName, Level level, boolean persist);
    boolean setLoggerLevel(Logger logger, Level level, boolean persist);
    

    String getLogFilePathForAppender(String appenderName);
    
    List<String> getLoggerConfigLines(String loggerName, boolean includeParents);
    Level getLoggerLevelFromConfigFile(File configFile, LoggingUtil.ConfigFileType configFileType, String loggerName);
    String getLogFilePathFromConfigFile(File configFile, LoggingUtil.ConfigFileType configFileType, String appenderName, boolean resolve);

    String loggerNameFromConfigLine(String configLine);
    String logLevelFromConfigLine(String configLine);
}
