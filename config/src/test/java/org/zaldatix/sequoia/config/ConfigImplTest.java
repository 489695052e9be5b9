/*
 * Starts an in-process ZooKeeper test server once for the class and points the config library at
 * it through a system property. It then checks that ConfigImpl reads, writes, lists, walks and
 * removes nodes there. Values written through a setter are read back both from the same ConfigImpl
 * and from a fresh one, so they live in the server rather than in one instance.
 */
package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConfigImpl against a real ZooKeeper server, on the port that Zookeeper.java fixes.
 */
public class ConfigImplTest {
    private static TestingServer server;

    @BeforeAll
    public static void startZookeeper() throws Exception {
        // Port 2181 is the port that getConfigSpec is expected to report below, and the true flag
        // starts the server at once.
        server = new TestingServer(2181, true);
        // Only the host is given; the expected spec "localhost:2181" shows the port being added on
        // top of it.
        System.setProperty("servicelocator.zookeeper", "localhost");
    }

    @AfterAll
    public static void stopZookeeper() throws Exception {
        // Cleared so that later test classes in the same JVM do not inherit a locator for the
        // stopped server.
        System.clearProperty("servicelocator.zookeeper");
        server.close();
    }

    @Test
    public void valuesAreKeptInZookeeper() {
        ConfigImpl config = new ConfigImpl();
        assertEquals("localhost:2181", Zookeeper.getConfigSpec());
        // This value is read before anything is written, so it comes from what ConfigImpl already
        // holds and not from this test.
        assertEquals("DEBUG", config.getValue("/logger/logger.org.springframework.core/level"));

        ConfigSetter setter = ConfigFactory.getSetter(config);
        setter.setValue("/zk/a/x", "1");
        setter.setValue("/zk/a/y", "2");
        assertEquals("1", config.getValue("/zk/a/x"));
        // A second ConfigImpl sees the value too, which shows the setter wrote to the server.
        assertEquals("2", new ConfigImpl().getValue("/zk/a/y"));
        List<String> kids = new ArrayList<>(config.getChildKeys("/zk/a"));
        Collections.sort(kids);
        assertEquals(Arrays.asList("x", "y"), kids);
        List<String> paths = new ArrayList<>();
        config.iterator("/zk").forEachRemaining(paths::add);
        // The walk starts with the given node itself and lists each parent before its children.
        assertEquals(Arrays.asList("/zk", "/zk/a", "/zk/a/x", "/zk/a/y"), paths);

        setter.remove("/zk/a/y");
        assertNull(config.getValue("/zk/a/y"));
        // An absent path gives a null value and an empty child list, not an error.
        assertNull(config.getValue("/zk/never"));
        assertTrue(config.getChildKeys("/zk/never").isEmpty());
    }
}
