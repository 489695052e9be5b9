/*
 * Builds a Spring PropertySources view once the bean is initialized, from up to four kinds of
 * source. The merged local properties go in first, and the optional extra source is put ahead of
 * them. Each environment source whose name doesn't start with "system" (ignoring case) is then
 * moved out of the environment and appended behind both. Last, a source that delegates lookups to
 * the environment is put in front. iterator, contains and get read the internal list directly, so
 * they see this full set only after afterPropertiesSet, and setEnvironment and setPropertySource
 * must be called before it.
 */
package org.zaldatix.sequoia.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.zaldatix.sequoia.structuredlogging.DestinationCategory;
import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.OriginCategory;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.io.support.PropertiesLoaderSupport;

/**
 * {@link PropertySources} implementation built from the merged local properties,
 * an optional additional {@link PropertySource}, and the non-system
 * {@link PropertySource PropertySources} moved over from the {@link Environment}.
 * The {@link Environment} itself is also exposed as a property source.
 */
public class PropertiesLoaderPropertySources extends PropertiesLoaderSupport
	implements PropertySources, InitializingBean, EnvironmentAware
{

	private static final IStructuredLogger LOGGER = StructuredLoggerFactory.getLogger(PropertiesLoaderPropertySources.class,
			DestinationCategory.SYSTEM, new OriginCategory("Config"));

	private Environment environment;
	private MutablePropertySources mutablePropertySources;
	/**
	 * Optional extra source; when set it is placed ahead of the local properties, so it wins on
	 * duplicate keys.
	 */
	private PropertySource<?> propertySource;
	/**
	 * Stays null until afterPropertiesSet runs.
	 */
	private Properties mergedProps;

	public PropertySource<?> getPropertySource() {
	    return propertySource;
	}
	
	public void setPropertySource(PropertySource<?> propertySource) {
	    this.propertySource = propertySource;
	}
	
    @Override
    public Iterator<PropertySource<?>> iterator() {
        // Resulting order after initialization: environmentProperties, the extra source if any,
        // localProperties, then the moved environment sources in their original order.
        return mutablePropertySources.iterator();
    }
    @Override
    public boolean contains(String name) {
        return mutablePropertySources.contains(name);
    }
    @Override
    public PropertySource<?> get(String name) {
        return mutablePropertySources.get(name);
    }

    public PropertiesLoaderPropertySources() {
        mutablePropertySources = new MutablePropertySources();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterPropertiesSet() throws Exception {
        // Uses PropertiesLoaderSupport's merging of the configured locations and local properties.
        mergedProps = mergeProperties();
        mutablePropertySources.addFirst(new PropertiesPropertySource("localProperties", mergedProps));
        if (propertySource != null) {
            mutablePropertySources.addFirst(propertySource);
        }
        if (environment != null) {
            // A ClassCastException is thrown here if the environment is not an
            // AbstractEnvironment.
            AbstractEnvironment ae = (AbstractEnvironment) environment;
            // system property sources stay in the environment; all others are moved over here
            List<String> removables = new ArrayList<>();
            for(Iterator<PropertySource<?>> it = ae.getPropertySources().iterator(); it.hasNext(); ) {
                PropertySource<?> ps = it.next();
                // For example "systemProperties" and "systemEnvironment" stay in the environment,
                // and so would a source named "SystemX" because of the lowercasing.
                if(ps.getName().toLowerCase().startsWith("system")) {
                    continue;
                }
                removables.add(ps.getName());
                mutablePropertySources.addLast(ps);
            }
            // Names are collected first and removed after the loop, so the environment's list
            // isn't changed while it is being iterated.
            for(String name : removables) {
                ae.getPropertySources().remove(name);
            }
            // Added first, so lookups through the environment come before every other source here;
            // after the removals above the environment resolves only through the sources it still
            // holds.
            mutablePropertySources.addFirst(new PropertySource(
                    "environmentProperties", environment) {
                @Override
                public Object getProperty(String name) {
                    return ((Environment) source).getProperty(name);
                }
            });
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment =  environment;
    }

    /**
     * Returns null if called before afterPropertiesSet.
     */
    protected Properties getMergedProperties() {
        return mergedProps;
    }

}
