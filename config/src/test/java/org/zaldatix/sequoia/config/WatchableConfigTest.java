/*
 * Checks WatchableConfig rows keyed by service, type and item. It covers how names are matched on
 * read, the order rows come back in, and which rows the one-term and three-term match methods
 * select.
 */
package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WatchableConfigTest {

    private static List<String> rows(Iterator<WatchableConfig.Row> it) {
        List<String> rows = new ArrayList<>();
        // Renders each row as service/type/item=value, so whole result lists can be compared in
        // order.
        it.forEachRemaining(r -> rows.add(r.getService() + "/" + r.getType() + "/" + r.getItem() + "=" + r.getValue()));
        return rows;
    }

    @Test
    public void rowsAreSetMatchedAndRemoved() {
        WatchableConfig config = ConfigFactory.newWatchableConfig();
        config.setValue("Search", "Timeout", "QueryTime", "30");
        config.setValue("search", "threshold", "maxRows", "100");
        config.setValue("Ingest", "timeout", "BatchTime", "5");
        assertEquals("30", config.getValue("SEARCH", "timeout", "QueryTime"));
        // Service and type are matched case-insensitively and come back lower-cased, but the item
        // keeps its case, so querytime does not find QueryTime.
        assertNull(config.getValue("search", "timeout", "querytime"));

        // allRows orders by service, then type, then item.
        assertEquals(Arrays.asList("ingest/timeout/BatchTime=5", "search/threshold/maxRows=100", "search/timeout/QueryTime=30"),
                rows(config.allRows()));
        // Only the two timeout rows are selected; the threshold row is left out, and the order
        // matches allRows.
        assertEquals(Arrays.asList("ingest/timeout/BatchTime=5", "search/timeout/QueryTime=30"),
                rows(config.matchingRows("Time")));
        assertEquals(Arrays.asList("ingest/timeout/BatchTime=5", "search/timeout/QueryTime=30"),
                rows(config.matchingRows("*", "timeout", "*")));
        // Each of the three terms takes a * wildcard, and Se* still matches the lower-cased search
        // service.
        assertEquals(Arrays.asList("search/threshold/maxRows=100"), rows(config.matchingRows("Se*", "*", "max*")));

        config.removeItem("Search", "Timeout", "QueryTime");
        assertNull(config.getValue("search", "timeout", "QueryTime"));
        // Removal leaves the other two rows, which the plain iterator shows as well.
        assertEquals(2, rows(config.iterator()).size());
    }
}
