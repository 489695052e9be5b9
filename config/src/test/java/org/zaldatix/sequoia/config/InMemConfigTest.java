package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class InMemConfigTest {

    /**
     * These tests require the InMemConfig system property to be set when ConfigFactory loads; the
     * instanceof assertion checks it.
     */
    private final Config config = ConfigFactory.getConfig();

    @Test
    public void setValueIsReadBack() {
        assertTrue(config instanceof InMemConfigImpl);
        ConfigFactory.getSetter(config).setValue("/inmem/a", "1");
        assertEquals("1", config.getValue("/inmem/a"));
        // The in-memory config also receives the initializer's values.
        assertEquals("DEBUG", config.getValue("/logger/logger.org.springframework.core/level"));
    }

    @Test
    public void childKeysAndIteration() {
        ConfigSetter setter = ConfigFactory.getSetter(config);
        setter.setValue("/inmem/a/x", "1");
        setter.setValue("/inmem/a/y", "2");
        setter.setValue("/inmem/b", "3");
        // containsAll, because other tests may have added more children under the root.
        assertTrue(config.getChildKeys("/").containsAll(Arrays.asList("inmem", "logger")));
        List<String> kids = new ArrayList<>(config.getChildKeys("/inmem"));
        Collections.sort(kids);
        // Sorted because child order is not relied on.
        assertEquals(Arrays.asList("a", "b"), kids);

        List<String> paths = new ArrayList<>();
        config.iterator("/inmem").forEachRemaining(paths::add);
        // Pre-order, parent before children, root included.
        assertEquals(Arrays.asList("/inmem", "/inmem/a", "/inmem/a/x", "/inmem/a/y", "/inmem/b"), paths);
    }

    @Test
    public void invalidPathsAreRefused() {
        ConfigSetter setter = ConfigFactory.getSetter(config);
        // Relative paths, empty segments and trailing separators are all refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> config.getValue("inmem/a"));
        assertThrows(IllegalArgumentException.class, () -> setter.setValue("/inmem//a", "1"));
        assertThrows(IllegalArgumentException.class, () -> config.getChildKeys("/inmem/"));
    }
}
