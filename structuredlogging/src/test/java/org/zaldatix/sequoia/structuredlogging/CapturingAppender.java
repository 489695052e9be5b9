package org.zaldatix.sequoia.structuredlogging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A log4j appender that keeps what was written, for the tests to read.
 */
public class CapturingAppender extends AppenderSkeleton {
    /**
     * Static, shared by every test and never cleared. Tests therefore use distinct logger names
     * and read only the newest or relative counts.
     */
    private static final List<LoggingEvent> EVENTS = new ArrayList<>();

    @Override
    protected synchronized void append(LoggingEvent event) {
        EVENTS.add(event);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because events are stored as they arrive, not formatted.
        return false;
    }

    /** The events written to the named logger, oldest first. */
    public static synchronized List<LoggingEvent> events(String loggerName) {
        List<LoggingEvent> result = new ArrayList<>();
        for (LoggingEvent e : EVENTS) {
            if (e.getLoggerName().equals(loggerName)) {
                result.add(e);
            }
        }
        return result;
    }

    /** The newest line written to the named logger, or null. */
    public static String last(String loggerName) {
        List<LoggingEvent> events = events(loggerName);
        // The rendered message is the text the logger produced, which the structured loggers make
        // a JSON line.
        return events.isEmpty() ? null : events.get(events.size() - 1).getRenderedMessage();
    }

    /** The newest line written to the named logger, parsed as JSON. */
    public static JsonNode lastJson(String loggerName) throws Exception {
        // Expects at least one event for the name, since last returns null otherwise.
        return new ObjectMapper().readTree(last(loggerName));
    }
}
