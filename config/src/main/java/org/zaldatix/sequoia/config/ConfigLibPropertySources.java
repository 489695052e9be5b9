/*
 * After the parent sets up its property source and merged properties, this can seed the
 * configuration store: each merged property that the ConfigLibPropertySource cannot resolve is
 * written to it. Values already in the store are never overwritten, so defaults from resources
 * only fill gaps.
 */
package org.zaldatix.sequoia.config;

import java.util.Map;

import org.zaldatix.sequoia.structuredlogging.DestinationCategory;
import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.OriginCategory;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;

/**
 * This is a subclass of PropertiesLoaderPropertySources so that the setLocation(s) and 
 * setLocalOverride properties can be used in the PropertySourcesPlaceholderConfigurers
 * for getting defaults from resources. With bootstrapZookeeper set, merged properties
 * not yet present in the ConfigLibPropertySource are written to it.
 *
 */
public class ConfigLibPropertySources extends PropertiesLoaderPropertySources {
    private static final IStructuredLogger LOGGER = StructuredLoggerFactory.getLogger(ConfigLibPropertySources.class, DestinationCategory.SYSTEM, new OriginCategory("Config"));

    private boolean bootstrapZookeeper = false;
    private ConfigLibPropertySource configLibPropertySource = null;

    public boolean getBootstrapZookeeper() {
        return bootstrapZookeeper;
    }

    public void setBootstrapZookeeper(boolean bootstrapZookeeper) {
        this.bootstrapZookeeper = bootstrapZookeeper;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Bootstrapping needs a ConfigLibPropertySource; any other source leaves the field null,
        // and bootstrapping is skipped with a warning.
        if(getPropertySource() instanceof ConfigLibPropertySource) {
            configLibPropertySource = (ConfigLibPropertySource)getPropertySource();
        }
        else {
            LOGGER.warn("Configured PropertySource is not a ConfigLibPropertySource. The bootstrapZookeeper feature will not work.");
        }
        if(bootstrapZookeeper && configLibPropertySource != null) {
            doBootstrapZookeeper();
        }
    }

    private void doBootstrapZookeeper() {
        for(Map.Entry<Object,Object> entry : getMergedProperties().entrySet()) {
            String name = entry.getKey().toString();
            // A non-null lookup means the store already holds the key, so the resource default is
            // skipped. A null merged value is also skipped, because setProperty calls toString()
            // on it.
            Object val = configLibPropertySource.getProperty(name);
            if(val!=null) {
                continue;
            }
            val = entry.getValue();
            if(val==null) {
                continue;
            }
            configLibPropertySource.setProperty(name, val);
        }
    }
}
