/*
 * Checks StructuredLogger through the capturing appender: every message is written as one JSON
 * line with dests, origin, host, level, date, ver and msg fields. Text that parses as JSON is
 * embedded as an object, and other text is kept as a string. The tests also cover throwables,
 * trimming, level filtering, category switches and the captain's log events. Each test uses its
 * own logger name so it reads only its own events from the shared appender, except the captain's
 * log tests, which share the one name those events are written to.
 */
package org.zaldatix.sequoia.structuredlogging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.fasterxml.jackson.databind.JsonNode;

public class StructuredLoggerTest {
    /**
     * captainsLog writes under this logger name whichever logger it is called on, so these events
     * are read from here.
     */
    private static final String CAPTAINS = "org.zaldatix.sequoia.structuredlogging.captainslogger";

    @Test
    public void plainMessageIsOneJsonObject() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.plain", DestinationCategory.SYSTEM, new OriginCategory("Structured"));
        logger.info("hello {}", "world");
        JsonNode line = CapturingAppender.lastJson("structured.plain");
        assertEquals("[\"SYSTEM\"]", line.get("dests").toString());
        assertEquals("Structured", line.get("origin").asText());
        assertEquals("testhost", line.get("host").asText());
        assertEquals("INFO", line.get("level").asText());
        // The date carries no fractional seconds, and ver is fixed at 1.1.
        assertTrue(line.get("date").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("1.1", line.get("ver").asText());
        assertEquals("hello world", line.get("msg").asText());

        // A message that is JSON is embedded as an object, so msg.a reads as a number.
        logger.log(Level.WARN, "{\"a\":1}");
        JsonNode embedded = CapturingAppender.lastJson("structured.plain");
        assertEquals("WARN", embedded.get("level").asText());
        assertEquals(1, embedded.get("msg").get("a").asInt());
    }

    @Test
    public void textThatIsNotJsonStaysInsideTheRecord() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.escape");
        // Quotes and a newline in the arguments survive as text inside msg, and the line still
        // parses.
        logger.info("said {} and {}", "\"hi\"", "a\nb");
        assertEquals("said \"hi\" and a\nb", CapturingAppender.lastJson("structured.escape").get("msg").asText());
        // Text that begins like JSON but does not parse is kept as a plain string.
        logger.info("{not json");
        assertEquals("{not json", CapturingAppender.lastJson("structured.escape").get("msg").asText());
    }

    @Test
    public void threadsSharingALoggerKeepTheirDates() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.threads");
        SimpleDateFormat format = new SimpleDateFormat(StructuredLogger.DATE_TIME_PATTERN);
        // Formatted in GMT to match the dates the logger writes.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (long t = 0; t < 4; t++) {
            // Each thread gets its own date, t times 400 days plus t times 1h02m03s after the
            // epoch; for example, thread 1 uses 1971-02-05 at 01:02:03 GMT.
            Date date = new Date(t * 400 * 86_400_000L + t * 3_723_000L);
            String expected = "\"date\":\"" + format.format(date) + "\"";
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    // Each thread makes 2000 calls on the one shared logger, and any line carrying
                    // another thread's date fails the check.
                    if (!logger.structuredMessage(Level.INFO, date, "m", null).contains(expected)) {
                        return false;
                    }
                }
                return true;
            }));
        }
        pool.shutdown();
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
    }

    @Test
    public void throwableAddsStackTrace() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.trace");
        logger.error("{\"a\":1}", new IllegalStateException("boom"));
        JsonNode json = CapturingAppender.lastJson("structured.trace").get("msg");
        assertEquals(1, json.get("a").asInt());
        // With a JSON message, the stack trace is added as a field of the embedded object.
        assertTrue(json.get(StructuredLogger.STACK_TRACE_FIELDNAME).asText().contains("IllegalStateException: boom"));

        logger.warn("plain", new IllegalStateException("bang"));
        String text = CapturingAppender.lastJson("structured.trace").get("msg").asText();
        // With plain text, the stack trace is appended after a newline and a Stack Trace label.
        assertTrue(text.startsWith("plain\nStack Trace: java.lang.IllegalStateException: bang"));

        // A Throwable given as the last argument is attached to the log4j event as its throwable.
        logger.log(Level.ERROR, "failed {}", "x", new IllegalStateException("last argument"));
        List<org.apache.log4j.spi.LoggingEvent> events = CapturingAppender.events("structured.trace");
        assertEquals("last argument", events.get(events.size() - 1).getThrowableInformation().getThrowable().getMessage());
    }

    @Test
    public void overlongMessageIsTrimmedAndLowLevelsAreNotWritten() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.size");
        int half = StructuredLogger.MAX_MESSAGE_SIZE / 2;
        logger.info(String.join("", Collections.nCopies(half + 10, "x")));
        String msg = CapturingAppender.lastJson("structured.size").get("msg").asText();
        // A message 10 characters over half of MAX_MESSAGE_SIZE is cut to exactly that half, and
        // the suffix is added after it.
        assertEquals(half + StructuredLogger.TRIMMED_MESSAGE_SUFFIX.length(), msg.length());
        assertTrue(msg.endsWith(StructuredLogger.TRIMMED_MESSAGE_SUFFIX));

        logger.debug("too low");
        logger.log(Level.TRACE, "too low");
        // DEBUG and TRACE are below this logger's threshold, so only the first message was
        // written.
        assertEquals(1, CapturingAppender.events("structured.size").size());
    }

    @Test
    public void encodesObjectsAndNameValuePairs() {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("structured.encode");
        // Names come out sorted, a before b, and an empty value stays an empty string.
        assertEquals("{\"a\":\"1\",\"b\":\"\"}", logger.encodeNameValuePairs("b", "", "a", "1"));
        // A name without a value is paired with the empty string.
        assertEquals("{\"odd\":\"\"}", logger.encodeNameValuePairs("odd"));
        assertEquals("null", logger.encodeObject(null));
        // A JsonEncodable supplies its own text, which is used as it is; other objects are
        // serialised as JSON, as the list shows.
        assertEquals("custom", logger.encodeObject((JsonEncodable) () -> "custom"));
        assertEquals("[1,2]", logger.encodeObject(Arrays.asList(1, 2)));
    }

    @Test
    public void defaultOriginAndHostComeFromServiceIdentity() throws Exception {
        StructuredLoggerFactory.getLogger("categories.default").info("x");
        JsonNode line = CapturingAppender.lastJson("categories.default");
        // Without explicit categories, the origin is sltest from the test setup and the
        // destination is DEFAULT.
        assertEquals("sltest", line.get("origin").asText());
        assertEquals("[\"DEFAULT\"]", line.get("dests").toString());
    }

    @Test
    public void originSwitchSilencesAndRestores() {
        OriginCategory origin = new OriginCategory("L2Origin");
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("categories.origin", DestinationCategory.SYSTEM, origin);
        try {
            origin.setEnabled(false);
            logger.info("silenced");
            // A disabled origin stops the whole line, not just a field.
            assertNull(CapturingAppender.last("categories.origin"));
        } finally {
            origin.setEnabled(true);
        }
        logger.info("back");
        assertEquals(1, CapturingAppender.events("categories.origin").size());
    }

    @Test
    public void destinationSwitchesSilenceOnlyWhenAllAreOff() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("categories.dests",
                DestinationCategorySet.of(DestinationCategory.USAGE, DestinationCategory.BILLING));
        try {
            // Returns true here, where the change is allowed. Below, the same call refuses to turn
            // AUDIT off or DISABLED on, returns false, and leaves both as they were.
            assertTrue(DestinationCategory.enableCategory(DestinationCategory.USAGE, false));
            logger.info("billing only");
            // A disabled destination is dropped from dests while another one is still on.
            assertEquals("[\"BILLING\"]", CapturingAppender.lastJson("categories.dests").get("dests").toString());
            DestinationCategory.BILLING.setEnabled(false);
            logger.info("silenced");
            // With every destination off, nothing more is written.
            assertEquals(1, CapturingAppender.events("categories.dests").size());
        } finally {
            DestinationCategory.USAGE.setEnabled(true);
            DestinationCategory.BILLING.setEnabled(true);
        }
        logger.info("back");
        // BILLING is listed first, although USAGE was given first.
        assertEquals("[\"BILLING\",\"USAGE\"]", CapturingAppender.lastJson("categories.dests").get("dests").toString());

        assertFalse(DestinationCategory.enableCategory(DestinationCategory.AUDIT, false));
        assertTrue(DestinationCategory.AUDIT.isEnabled());
        assertFalse(DestinationCategory.enableCategory(DestinationCategory.DISABLED, true));
        assertFalse(DestinationCategory.DISABLED.isEnabled());
    }

    @Test
    public void captainsLogWritesAndReturnsTheEvent() throws Exception {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("captainslog");
        ObjectNode event = logger.captainsLog("req-1", "login", Map.of("user", "bob"));
        // The returned object is exactly the text that was written.
        assertEquals(event.toString(), CapturingAppender.last(CAPTAINS));
        JsonNode written = CapturingAppender.lastJson(CAPTAINS);
        assertEquals("req-1", written.get("requestid").asText());
        assertEquals("login", written.get("eventtype").asText());
        assertEquals("bob", written.get("user").asText());
        // tstamp_usec must exceed the given threshold, and eventid is a 36-character string.
        assertTrue(written.get("tstamp_usec").asLong() > 1_000_000_000_000_000L);
        assertEquals(36, written.get("eventid").asText().length());
        // CAPTAINS_LOG is the only destination when the extra fields name none.
        assertEquals("[\"CAPTAINS_LOG\"]", written.get("dests").toString());

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-JSTOR-RequestId", "req-2");
        // The request id is taken from a request header, and a dests list in the fields is kept
        // with CAPTAINS_LOG appended after it.
        ObjectNode fromRequest = logger.captainsLog(Level.WARN, request, "search", Map.of("dests", List.of("USAGE")));
        assertEquals("req-2", fromRequest.get("requestid").getTextValue());
        assertEquals("[\"USAGE\",\"CAPTAINS_LOG\"]", fromRequest.get("dests").toString());
        // The level argument sets the level of the log4j event.
        assertEquals(org.apache.log4j.Level.WARN, lastCaptainsEvent().getLevel());
    }

    @Test
    public void captainsLogRefusesInvalidArguments() {
        IStructuredLogger logger = StructuredLoggerFactory.getLogger("captainslog");
        int written = CapturingAppender.events(CAPTAINS).size();
        // Each call is rejected: an empty event type, extra fields that are not an object, fields
        // that set requestid, a dests value that is not a list, and a dests list holding a
        // non-string.
        assertThrows(InvalidCaptainsArg.class, () -> logger.captainsLog("r", ""));
        assertThrows(InvalidCaptainsArg.class, () -> logger.captainsLog("r", "e", "not an object"));
        assertThrows(InvalidCaptainsArg.class, () -> logger.captainsLog("r", "e", Map.of("requestid", "x")));
        assertThrows(InvalidCaptainsArg.class, () -> logger.captainsLog("r", "e", Map.of("dests", "USAGE")));
        assertThrows(InvalidCaptainsArg.class, () -> logger.captainsLog("r", "e", Map.of("dests", List.of(1))));
        // None of the rejected calls wrote anything.
        assertEquals(written, CapturingAppender.events(CAPTAINS).size());
    }

    /**
     * Assumes at least one captain's log event has already been written.
     */
    private static org.apache.log4j.spi.LoggingEvent lastCaptainsEvent() {
        List<org.apache.log4j.spi.LoggingEvent> events = CapturingAppender.events(CAPTAINS);
        return events.get(events.size() - 1);
    }
}
