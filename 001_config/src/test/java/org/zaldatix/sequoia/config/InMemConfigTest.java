package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class InMemConfigTest {

    private final Config config = ConfigFactory.getConfig();

    @Test
    public void setValueIsReadBack() {
        assertTrue(config instanceof InMemConfigImpl);
        ConfigFactory.getSetter(config).setValue("/inmem/a", "1");
        assertEquals("1", config.getValue("/inmem/a"));
    }

    @Test
    public void pathWithoutLeadingSlashIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> config.getValue("inmem/a"));
    }
}
