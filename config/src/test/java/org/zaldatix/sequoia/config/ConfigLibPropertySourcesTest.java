/*
 * Loads small Spring XML contexts whose "settings" bean joins resolved placeholders with "|". The
 * tests check where ConfigLibPropertySources takes each value from: the config tree first, then a
 * defaults file, whose values are written back into the config. The environment node is chosen
 * from a system property.
 */
package org.zaldatix.sequoia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class ConfigLibPropertySourcesTest {
    /**
     * Third part of every expected settings string, so the checks hold on whatever Java version
     * runs the tests.
     */
    private static final String JAVA = "|" + System.getProperty("java.specification.version");

    private final Config config = ConfigFactory.getConfig();
    private final ConfigSetter setter = ConfigFactory.getSetter(config);

    private static String settings(String xml) {
        // The context is closed after the bean is read, so each call builds a fresh one that
        // resolves placeholders again.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(xml)) {
            return context.getBean("settings", String.class);
        }
    }

    @Test
    public void placeholdersComeFromConfigElseDefaultsWhichAreWrittenToConfig() {
        setter.setValue("/sequoia/c6app/db.host", "confighost");
        assertEquals("confighost|5432" + JAVA, settings("propertysources.xml"));
        assertEquals("confighost", config.getValue("/sequoia/c6app/db.host"));
        // db.port was never set, yet after loading the config holds the default 5432, so defaults
        // are written back.
        assertEquals("5432", config.getValue("/sequoia/c6app/db.port"));
    }

    @Test
    public void environmentNodeComesFromServiceIdentityElseDev() {
        setter.setValue("/sequoia/c6env/dev/db.host", "devhost");
        setter.setValue("/sequoia/c6env/qa/db.host", "qahost");
        // With no environment property set, the dev node is used.
        assertEquals("devhost|5432" + JAVA, settings("propertysources-env.xml"));
        System.setProperty("serviceidentity.environment", "qa");
        try {
            assertEquals("qahost|5432" + JAVA, settings("propertysources-env.xml"));
        } finally {
            System.clearProperty("serviceidentity.environment");
        }
        // The qa node received its own written-back port.
        assertEquals("5432", config.getValue("/sequoia/c6env/qa/db.port"));
    }

    @Test
    public void withoutAnAdditionalPropertySourceTheDefaultsServe() throws Exception {
        ConfigLibPropertySources sources = new ConfigLibPropertySources();
        sources.setLocation(new ClassPathResource("propertysources-defaults.properties"));
        sources.setBootstrapZookeeper(true);
        // Called by hand because no Spring context runs here; the defaults file then serves as the
        // localProperties source.
        sources.afterPropertiesSet();
        assertEquals("5432", sources.get("localProperties").getProperty("db.port"));
    }
}
