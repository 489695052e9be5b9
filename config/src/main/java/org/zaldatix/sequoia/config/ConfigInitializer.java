package org.zaldatix.sequoia.config;

/**
 * Sets initial config values.
 */
class ConfigInitializer {
    
    /**
     * In the in-memory config this runs from the constructor, so these values exist before any
     * read.
     */
    static void setInitialValues(ConfigSetter config) {
    	//there are several ways of specifying the log level for spring;
    	//the level is set for all of them below.
    	
        // set spring logger level for the spring module and it's children to DEBUG. 
        config.setValue("/logger/logger.org.springframework.core/level", "DEBUG");
        // Each spelling is a separate key path, so each form has to be written on its own to take
        // effect.
        config.setValue("/logger/log4j.logger.org.springframework.core/level", "DEBUG");
        config.setValue("/logger/logger.log4j.logger.org.springframework.core/level", "DEBUG");
        config.setValue("/logger/logger.log4j.org.springframework.core/level", "DEBUG");
    }
}
