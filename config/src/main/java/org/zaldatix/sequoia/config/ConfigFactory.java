/*
 * Holds one process-wide Config, built when the class loads: the in-memory implementation if the
 * InMemConfig system property is set, otherwise the ZooKeeper-backed one. getSetter maps a Config
 * back to its writer, and main runs a read, a write of "/foo" and a read-back.
 */
package org.zaldatix.sequoia.config;

/**
 * Provides access to configuration.
 */
public class ConfigFactory {
        
    static final Config config = newConfig();

    /**
     * Get config for reading values
     */
    public static Config getConfig() {
        return config;
    }

    /**
     * Get configSetter for writing values
     */
    public static ConfigSetter getSetter(Config config) {
        // Only the two package implementations carry a setter; any other Config, including null
        // (instanceof is false for null), reaches the RuntimeException.
        if(config instanceof ConfigImpl) {
            return ((ConfigImpl) config).getSetter();
        }
        else if(config instanceof InMemConfigImpl) {
            return ((InMemConfigImpl) config).getSetter();
        }
        else {
            throw new RuntimeException();
        }
    }

    public static SequoiaConfig newSequoiaConfig() {
        return new SequoiaConfigImpl();
    }

    public static WatchableConfig newWatchableConfig() {
        return new WatchableConfigImpl();
    }

    private static Config newConfig() {
        try {
            return System.getProperty("InMemConfig") != null? 
            new InMemConfigImpl() : new ConfigImpl();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown unchecked from the static initializer, so a construction failure surfaces
            // as an ExceptionInInitializerError on first use of ConfigFactory.
            throw new RuntimeException(e);
        }
    }

    /* 
     * Debugging and testing code below.
     */

    public static void main(String[] args) {    
        System.out.println("main");
        Config config;
        config = getConfig();

        System.out.println("done1");
        config = getConfig();
        System.out.println("done2");
        
        //set a new config property
        getSetter(config).setValue("/foo", "bar");
        
        System.out.println("value of /foo: " + config.getValue("/foo"));
    }
}
