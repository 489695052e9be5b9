/*
 * Exposes SequoiaConfig values as a Spring PropertySource named "configlib". Each lookup or write
 * builds a node array from the optional component name, the optional environment and the property
 * name, and passes it to the SequoiaConfig. afterPropertiesSet fills in a missing environment and
 * component name, so it must run before lookups if those nodes are to be present.
 */
package org.zaldatix.sequoia.config;

import org.apache.commons.lang.StringUtils;
import org.zaldatix.sequoia.servicelocator.ServiceIdentity;
import org.zaldatix.sequoia.structuredlogging.DestinationCategory;
import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.OriginCategory;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.env.PropertySource;

/**
 * A property source backed by a {@link SequoiaConfig}. Use this class in conjunction with
 * ConfigLibPropertySources. Property lookups are delegated to {@link SequoiaConfig#getValue(String[])},
 * using the component name, the environment (if includeEnvNode is set) and the property name as nodes.
 *
 */
public class ConfigLibPropertySource extends PropertySource<Object> implements InitializingBean {
    private static final IStructuredLogger LOGGER = StructuredLoggerFactory.getLogger(ConfigLibPropertySource.class, DestinationCategory.SYSTEM, new OriginCategory("Config"));
    public static final String CL_PROPERTY_SOURCE_NAME = "configlib";
    public static final String DEFAULT_ENV = "dev";

    private SequoiaConfig config;
    private String componentName;
    private String environment;
    private boolean includeEnvNode=false;

    /**
     * The root, such as "/sequoia", goes to a SequoiaConfigImpl that wraps the shared factory
     * Config; that one object serves as both the Spring source and the config field.
     */
    public ConfigLibPropertySource(String root) {
        super(CL_PROPERTY_SOURCE_NAME, new SequoiaConfigImpl(ConfigFactory.getConfig(), root));
        config = (SequoiaConfig) super.getSource();
    }
    public ConfigLibPropertySource() {
        this("/sequoia");
    }

    public SequoiaConfig getConfig() {
        return config;
    }

    public void setConfig(SequoiaConfig config) {
        this.config = config;
    }

    public boolean getIncludeEnvNode() {
        return includeEnvNode;
    }
    
    public void setIncludeEnvNode(boolean includeEnvNode) {
        this.includeEnvNode = includeEnvNode;
    }
    
    public String getEnvironment() {
        return environment;
    }
    
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    @Override
    public Object getProperty(String name) {
        if(config!=null) {
            String value;
            // Node order is component, environment, name, and a blank component is dropped. With
            // component "billing", environment "dev", name "db.url" and includeEnvNode set, the
            // nodes are {"billing","dev","db.url"}; with no component they are {"dev","db.url"}.
            if(StringUtils.isBlank(componentName)) {
                value = config.getValue(includeEnvNode?new String[]{environment,name}:new String[]{name});
            }
            else {
                value = config.getValue(includeEnvNode?new String[]{componentName,environment,name}:new String[]{componentName,name});
            }
            if (value != null) {
                // Only resolved values are logged; the last argument reads " in the dev
                // environment." or "." depending on includeEnvNode.
                LOGGER.info("Resolved property {} = {} from zookeeper for component {}{}",new Object[]{name,value,componentName,includeEnvNode?" in the "+environment+" environment.":"."});
            }
            return value;
        }
        return null;
    }

    /**
     * Uses the same node layout as getProperty, so a written value is found by a later lookup. val
     * must be non-null because its toString() is what gets stored, and with no config nothing
     * happens.
     */
    public void setProperty(String name, Object val) {
        if(config!=null) {
            if(StringUtils.isBlank(componentName)) {
                config.setValue(includeEnvNode?new String[]{environment,name}:new String[]{name},val.toString());
            }
            else {
                config.setValue(includeEnvNode?new String[]{componentName,environment,name}:new String[]{componentName,name},val.toString());
            }
        }
    }

    @Override
    public void afterPropertiesSet() {
        // Environment falls back in order: service identity, the env environment variable, the env
        // system property, then "dev". It is resolved only when includeEnvNode is set.
        if(includeEnvNode) {
            environment = ServiceIdentity.getMyEnvironment();
            if(StringUtils.isBlank(environment)) {
                environment = System.getenv("env");
                if(StringUtils.isBlank(environment)) {
                    environment = System.getProperty("env");
                }
                if(StringUtils.isBlank(environment)) {
                    environment = DEFAULT_ENV;
                }
            }
        }
        // isEmpty, not isBlank: a whitespace-only component name is kept here, but getProperty
        // then treats it as blank and leaves the component node out.
        if(StringUtils.isEmpty(componentName)) {
            componentName = ServiceIdentity.getMyService();
        }
    }
}
