/*
 * Tests StructuredMessageParser against a real line written through StructuredLoggerFactory and
 * captured by CapturingAppender. The same line is parsed flat, nested and node by node,
 * round-tripped through writeMessageMap, and checked by verifyMessageMap, and the toString helpers
 * are pinned to exact strings.
 */
package org.zaldatix.sequoia.structuredlogging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class StructuredMessageParserTest {
    private final StructuredMessageParser parser = new StructuredMessageParser();

    /**
     * Each call logs one new INFO line under the logger name "parser" with the SYSTEM destination
     * and returns that captured text, so tests never share a line.
     */
    private static String writtenLine() {
        StructuredLoggerFactory.getLogger("parser", DestinationCategory.SYSTEM).info("{\"event\":\"e1\",\"k\":\"v\"}");
        return CapturingAppender.last("parser");
    }

    @Test
    public void parsesAWrittenLine() {
        String line = writtenLine();
        // With the first flag true, the fields inside msg are lifted to the top level and msg
        // itself is dropped. dests comes back as a list.
        Map<String, Object> flat = parser.parseMessage(line, true, true);
        assertEquals("v", flat.get("k"));
        assertEquals("e1", flat.get("event"));
        assertFalse(flat.containsKey("msg"));
        assertEquals(Arrays.asList("SYSTEM"), flat.get("dests"));

        Map<String, Object> nested = parser.parseMessage(line, false, true);
        assertEquals("v", ((Map<?, ?>) nested.get("msg")).get("k"));
        // A nested map written out and parsed again with both flags false equals the original map.
        assertEquals(nested, parser.parseMessage(parser.writeMessageMap(nested), false, false));

        assertEquals("INFO", parser.parseMessageByNodes(line).get("level"));
        assertEquals(Arrays.asList("SYSTEM"), StructuredMessageParser.destinationsFromStructuredMessage(line));
        // A dests value given as a single string still yields a one-element list.
        assertEquals(Arrays.asList("JMON"), StructuredMessageParser.destinationsFromStructuredMessage("{\"a\":1,\"dests\":\"JMON\"}"));
    }

    @Test
    public void verifyRefusesAMapWithoutARequiredField() {
        Map<String, Object> map = parser.parseMessage(writtenLine(), false, false);
        assertTrue(StructuredMessageParser.verifyMessageMap(map));
        map.remove("host");
        assertFalse(StructuredMessageParser.verifyMessageMap(map));
        // The same map written back to a line parses to null under the flags true, true once host
        // is missing.
        assertNull(parser.parseMessage(parser.writeMessageMap(map), true, true));
    }

    @Test
    public void toStringHelpers() {
        List<String> list = Arrays.asList("a", "b");
        // The cast makes the call resolve to the Collection overload, which joins the items with
        // commas inside parentheses.
        assertEquals("(a,b)", StructuredMessageParser.toString((java.util.Collection<String>) list));
        assertEquals("[k=>v]", StructuredMessageParser.toString(Map.of("k", "v")));
        Map<String, Object> parsedNull = new HashMap<>();
        parsedNull.put("k", null);
        // Null values print as the text null in both maps and lists.
        assertEquals("[k=>null]", StructuredMessageParser.toString(parsedNull));
        assertEquals("(a,null)", StructuredMessageParser.toString(Arrays.asList("a", null)));
    }
}
