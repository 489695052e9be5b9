/*
 * Checks AuditLogger through the capturing appender. Level-less log calls use a default level that
 * can be changed, and AUDIT is always among the destinations. Turning off the origin and the other
 * destination does not stop a line from being written.
 */
package org.zaldatix.sequoia.structuredlogging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class AuditLoggerTest {

    @Test
    public void levelLessLogUsesTheDefaultLevelAndAudit() throws Exception {
        AuditLogger logger = AuditLoggerFactory.getLogger("audit.default");
        logger.log("first");
        JsonNode line = CapturingAppender.lastJson("audit.default");
        assertEquals("INFO", line.get("level").asText());
        assertEquals("[\"AUDIT\"]", line.get("dests").toString());

        // After the default level changes, the next level-less call is written at ERROR.
        logger.setDefaultLevel(Level.ERROR);
        logger.log("second {}", 2);
        line = CapturingAppender.lastJson("audit.default");
        assertEquals("ERROR", line.get("level").asText());
        assertEquals("second 2", line.get("msg").asText());

        logger.setDefaultLevel(Level.DEBUG);
        // DEBUG is below what this logger lets through, so only the first two calls were written.
        logger.log("below the logger's level");
        assertEquals(2, CapturingAppender.events("audit.default").size());
    }

    @Test
    public void auditIsAlwaysADestinationAndOriginSwitchCannotSilenceIt() throws Exception {
        OriginCategory origin = new OriginCategory("L4Origin");
        AuditLogger logger = AuditLoggerFactory.getLogger("audit.forced", DestinationCategorySet.of(DestinationCategory.USAGE), origin);
        try {
            origin.setEnabled(false);
            DestinationCategory.USAGE.setEnabled(false);
            // This line is written although both switches are off, and USAGE is left out of dests
            // while it is disabled.
            logger.log("still written");
        } finally {
            origin.setEnabled(true);
            DestinationCategory.USAGE.setEnabled(true);
        }
        JsonNode line = CapturingAppender.lastJson("audit.forced");
        assertEquals("[\"AUDIT\"]", line.get("dests").toString());
        assertEquals("L4Origin", line.get("origin").asText());

        logger.log("both");
        // With USAGE turned back on, it is listed after AUDIT.
        assertEquals("[\"AUDIT\",\"USAGE\"]", CapturingAppender.lastJson("audit.forced").get("dests").toString());
    }
}
