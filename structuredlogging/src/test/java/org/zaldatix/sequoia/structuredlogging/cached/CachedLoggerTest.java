/*
 * Tests that CachedLogger turns LogMessage and CaptainsLogMessage objects into JSON lines read
 * back through CapturingAppender. It also tests how CachedLoggerRecorder keeps logged messages and
 * answers queries on them. Plain messages land under the source object's class name, with their
 * fields under msg. Captains messages land under a fixed captainslogger name and are also returned
 * as the JsonNode event. Argument errors are raised as InvalidCaptainsArg.
 */
package org.zaldatix.sequoia.structuredlogging.cached;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zaldatix.sequoia.structuredlogging.CapturingAppender;
import org.zaldatix.sequoia.structuredlogging.InvalidCaptainsArg;
import org.zaldatix.sequoia.structuredlogging.cached.messages.CaptainsLogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ICaptainsLogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ILogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.LogLevelCode;
import org.zaldatix.sequoia.structuredlogging.cached.messages.LogMessage;

import com.fasterxml.jackson.databind.JsonNode;

public class CachedLoggerTest {
    /**
     * Messages built with this as source object are read back under this class name, which also
     * shows up as sourceClassName.
     */
    private static final String NAME = CachedLoggerTest.class.getName();

    @Test
    public void logMessagesAreWrittenAsJsonAtTheirLevel() throws Exception {
        CachedLogger logger = CachedLogger.create();
        logger.log(LogMessage.info(this, "cached hi", "id-1"));
        JsonNode line = CapturingAppender.lastJson(NAME);
        assertEquals("INFO", line.get("level").asText());
        assertEquals("cached hi", line.get("msg").get("message").asText());
        assertEquals("id-1", line.get("msg").get("id").asText());
        assertEquals(NAME, line.get("msg").get("sourceClassName").asText());

        logger.log(LogMessage.warn(this, "careful"));
        assertEquals("WARN", CapturingAppender.lastJson(NAME).get("level").asText());

        logger.log(LogMessage.error(this, "failed", new IllegalStateException("boom")));
        assertEquals("ERROR", CapturingAppender.lastJson(NAME).get("level").asText());
        // The exception's type and text end up in the stackTrace field as text.
        assertTrue(CapturingAppender.lastJson(NAME).get("msg").get("stackTrace").asText().contains("IllegalStateException: boom"));

        logger.log(LogMessage.create().setSourceObject(this).setMessage("fatal").setLevel(LogLevelCode.FATAL));
        JsonNode fatal = CapturingAppender.lastJson(NAME);
        assertEquals("FATAL", fatal.get("level").asText());
        // A level set through the builder shows up both as the line's level and inside msg.
        assertEquals("FATAL", fatal.get("msg").get("level").asText());
    }

    @Test
    public void captainsLogMessageReturnsTheEvent() throws Exception {
        // The requestid and eventtype arguments and each entry of the extra map become top-level
        // fields of the returned event, and the same event is what gets written.
        JsonNode event = CachedLogger.create().log(CaptainsLogMessage.info(this, "id-7", "ev", Map.of("k", "v")));
        assertEquals("id-7", event.get("requestid").asText());
        assertEquals("ev", event.get("eventtype").asText());
        assertEquals("v", event.get("k").asText());
        assertEquals(event, CapturingAppender.lastJson("org.zaldatix.sequoia.structuredlogging.captainslogger"));

        CaptainsLogMessage invalid = CaptainsLogMessage.info(this, "id-8", "");
        // An empty event type makes log throw InvalidCaptainsArg, and a note containing "invalid
        // captains argument" is also written under CachedLogger's own class name.
        assertThrows(InvalidCaptainsArg.class, () -> CachedLogger.create().log(invalid));
        assertTrue(CapturingAppender.last(CachedLogger.class.getName()).contains("invalid captains argument"));
    }

    @Test
    public void recorderKeepsWhatWasLogged() throws Exception {
        CachedLoggerRecorder recorder = CachedLoggerRecorder.create();
        LogMessage message = LogMessage.info(this, "recorded message");
        recorder.log(message);
        // Matching works on part of the text: "recorded" finds "recorded message".
        assertTrue(recorder.containsMessageLike("recorded"));
        assertFalse(recorder.containsMessageLike("absent"));
        recorder.log(CaptainsLogMessage.info(this, "id-9", "recorded-event"));
        assertNotNull(recorder.containCaptainssMessageLike("recorded-event"));
        assertNull(recorder.containCaptainssMessageLike("absent"));
        assertEquals(message, recorder.getNextMessage());
        // After the one plain message is taken, hasNoLogs is true even though a captains message
        // was also recorded.
        assertTrue(recorder.hasNoLogs());
        recorder.log((ILogMessage) null);
        // A null plain message is ignored, so nothing new is queued.
        assertTrue(recorder.hasNoLogs());
        assertNull(recorder.log((ICaptainsLogMessage) null));

        // From here on, logging a captains message throws InvalidCaptainsArg carrying this text.
        recorder.setThrowInvalidCaptainsArgException("refused");
        InvalidCaptainsArg thrown = assertThrows(InvalidCaptainsArg.class,
                () -> recorder.log(CaptainsLogMessage.info(this, "id-10", "other")));
        assertEquals(new InvalidCaptainsArgComparable("refused"), thrown);
        assertFalse(new InvalidCaptainsArgComparable("other").equals(thrown));
        // A refused captains message is not recorded.
        assertNull(recorder.containCaptainssMessageLike("other"));
    }
}
