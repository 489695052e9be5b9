package org.zaldatix.sequoia.config;

import java.util.Iterator;
import java.util.List;

/**
 * Access configuration properties.  Note that keys for this interface must be
 * valid Zookeeper path strings.  In particular, all key strings must start with
 * a '/' character and must not contain two consecutive '/' characters.
 */
public interface Config extends Iterable<String>{
    public String getValue(String key);
    public List<String> getChildKeys(String parentKey); 
    /**
     * Iterates key paths under root. Root must itself be a valid key path.
     */
    public Iterator<String> iterator(String root);
}
