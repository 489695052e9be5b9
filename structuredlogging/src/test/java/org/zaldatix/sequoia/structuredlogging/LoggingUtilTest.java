/*
 * Runs LoggingUtil against a temporary copy of the class-path log4j.properties, so write-through
 * edits change only the copy while levels change on the shared live loggers. The tests check
 * levels set and read, lines written back to the file, config lines found for a logger and its
 * children, and an appender's log file path, both live and from the file.
 */
package org.zaldatix.sequoia.structuredlogging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import org.zaldatix.sequoia.structuredlogging.LoggingUtil.ConfigFileType;

public class LoggingUtilTest {
    /**
     * These two constants must equal lines in the class-path config, because the line lookups
     * compare them exactly.
     */
    private static final String CONFIG_LINE = "log4j.logger.util.test=WARN, CAPTURE";
    private static final String CHILD_LINE = "log4j.logger.util.test.child=ERROR";
    /**
     * The FILE appender's path in that config, which is also read live from the appender.
     */
    private static final String LOG_FILE = "target/structuredlogging-test.log";

    @TempDir
    Path tmp;

    private File configCopy() throws Exception {
        // With no file set, LoggingUtil finds the class-path config, which has to be a properties
        // file for the copy to be editable.
        File classPathConfig = new LoggingUtil().getConfigFile();
        assertEquals(ConfigFileType.PROPERTIES, new LoggingUtil().getConfigFileType());
        Path copy = tmp.resolve("log4j.properties");
        Files.copy(classPathConfig.toPath(), copy);
        return copy.toFile();
    }

    @Test
    public void setsLevelsAndWritesThemThrough() throws Exception {
        File config = configCopy();
        LoggingUtil util = new LoggingUtil(config);
        assertEquals(LoggingUtil.LoggingFramework.LOG4J, util.getFramework());

        assertTrue(util.setLoggerLevel("util.test", Level.DEBUG, true));
        assertEquals(Level.DEBUG, util.getLoggerLevel(LoggerFactory.getLogger("util.test")));
        assertTrue(LoggerFactory.getLogger("util.test").isDebugEnabled());
        assertTrue(util.setLoggerLevel("util.added", Level.TRACE, true));
        org.slf4j.Logger root = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        try {
            assertTrue(util.setLoggerLevel(root, Level.WARN, true));
            // util.other has no level of its own, so it inherits the root's WARN.
            assertEquals(Level.WARN, util.getLoggerEffectiveLevel("util.other"));
        } finally {
            // Restored without write-through, so other tests see INFO on the live root while the
            // copy keeps WARN.
            util.setLoggerLevel(root, Level.INFO, false);
        }

        List<String> lines = Files.readAllLines(config.toPath());
        assertTrue(lines.contains("log4j.logger.util.test=DEBUG, CAPTURE"));
        assertTrue(lines.contains("log4j.logger.util.added=TRACE"));
        // The root line keeps its appenders after the new level.
        assertTrue(lines.contains("log4j.rootLogger=WARN, CAPTURE, FILE"));
        assertEquals(Level.DEBUG, util.getLoggerLevelFromConfigFile(config, ConfigFileType.PROPERTIES, "util.test"));
        // The name root maps to the log4j.rootLogger key.
        assertEquals(Level.WARN, util.getLoggerLevelFromConfigFile(config, ConfigFileType.PROPERTIES, "root"));
        assertNull(util.getLoggerLevelFromConfigFile(config, ConfigFileType.PROPERTIES, "util.absent"));
        // The XML type gives null even for this properties file, because only properties files are
        // parsed.
        assertNull(util.getLoggerLevelFromConfigFile(config, ConfigFileType.XML, "util.test"));
    }

    @Test
    public void readsLevelsLoggersAndConfigLines() throws Exception {
        LoggingUtil util = new LoggingUtil(configCopy());
        assertNull(util.getLoggerLevel("util.test.child.grandchild"));
        // The grandchild has no level of its own, so its effective level comes from
        // util.test.child.
        assertEquals(Level.ERROR, util.getLoggerEffectiveLevel("util.test.child.grandchild"));
        assertTrue(util.getLoggerList().stream().anyMatch(l -> l.getName().equals("util.test.child")));

        assertEquals(Arrays.asList(CONFIG_LINE), util.getLoggerConfigLines("util.test", false));
        // Lines come back in file order, and the child line is included only with includeChildren.
        assertEquals(Arrays.asList(CONFIG_LINE, CHILD_LINE), util.getLoggerConfigLines("util.test", true));

        assertEquals("util.test", util.loggerNameFromConfigLine(CONFIG_LINE));
        assertEquals("WARN", util.logLevelFromConfigLine(CONFIG_LINE));
        assertEquals("root", util.loggerNameFromConfigLine("log4j.rootLogger=INFO, CAPTURE"));
        // An appender setting names no logger, so it gives null.
        assertNull(util.loggerNameFromConfigLine("log4j.appender.FILE.File=" + LOG_FILE));
        // A commented line does not match at all.
        assertNull(util.logLevelFromConfigLine("# log4j.logger.a=DEBUG"));
    }

    @Test
    public void findsAnAppendersLogFile() throws Exception {
        File config = configCopy();
        LoggingUtil util = new LoggingUtil(config);
        assertEquals(LOG_FILE, util.getLogFilePathForAppender("FILE"));
        // CAPTURE is not a file appender, and its config has no File key.
        assertNull(util.getLogFilePathForAppender("CAPTURE"));
        assertEquals(LOG_FILE, util.getLogFilePathFromConfigFile(config, ConfigFileType.PROPERTIES, "FILE", false));
        assertNull(util.getLogFilePathFromConfigFile(config, ConfigFileType.PROPERTIES, "CAPTURE", false));
        // ${karaf.home} is left as written, while ${karaf.data} below is replaced from the
        // environment.
        assertEquals("${karaf.home}/log/x.log", LoggingUtil.expandConfigVariablesInPath("${karaf.home}/log/x.log", true));
        // KARAF_DATA is set to a Windows path for the tests
        assertEquals("C:\\karaf\\data/log/x.log", LoggingUtil.expandConfigVariablesInPath("${karaf.data}/log/x.log", true));
    }
}
