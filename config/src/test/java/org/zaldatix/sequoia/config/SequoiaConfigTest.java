/*
 * Checks SequoiaConfig, which addresses nodes by arrays of names. Values set through it are
 * readable as plain paths in the shared config. The test also checks its child listing, iteration
 * order and removal.
 */
package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SequoiaConfigTest {

    @Test
    public void nodesAreSetReadListedAndIterated() {
        SequoiaConfig config = ConfigFactory.newSequoiaConfig();
        config.setValue(new String[] {"app", "port"}, "80");
        config.setValue(new String[] {"app", "name"}, "sequoia");
        assertEquals("sequoia", config.getValue(new String[] {"app", "name"}));
        // The array {"app","name"} is stored under /sequoia/otherstuff, so it appears at
        // /sequoia/otherstuff/app/name.
        assertEquals("sequoia", ConfigFactory.getConfig().getValue("/sequoia/otherstuff/app/name"));
        String[] names = config.getChildNames(new String[] {"app"});
        Arrays.sort(names);
        assertEquals(Arrays.asList("name", "port"), Arrays.asList(names));
        // An absent node gives an empty array, not null.
        assertEquals(0, config.getChildNames(new String[] {"absent"}).length);

        List<String> paths = new ArrayList<>();
        for (String[] nodes : config) {
            paths.add(String.join("/", nodes) + "=" + config.getValue(nodes));
        }
        // Iteration starts with the empty root array, which joins to "". It visits parents before
        // children, and here lists name before port although port was set first.
        assertEquals(Arrays.asList("=null", "app=null", "app/name=sequoia", "app/port=80"), paths);

        config.removeValue(new String[] {"app", "name"});
        assertNull(config.getValue(new String[] {"app", "name"}));
    }
}
