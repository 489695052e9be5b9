package org.zaldatix.sequoia.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  In-memory config, used in place of the zookeeper based implementation
 *  when the InMemConfig system property is set.
 */
class InMemConfigImpl
    implements Config 
{
    private final ConfigSetter setter; 
    private Map<String, String> map = new HashMap<String, String>();

    InMemConfigImpl() {
        setter = new Setter();
        ConfigInitializer.setInitialValues(setter);
    }    
    
    /**
     * Get the value of the specified property, or return null if the property
     * is not defined.
     */
    public String getValue(String key) {
        ConfigUtil.validatePathArgument(key);
        return map.get(key);
    }
        
    public List<String> getChildKeys(String parentKey) {
        ConfigUtil.validatePathArgument(parentKey);
        List<String> kidNames = new ArrayList<String>();
        // The root's children start right after its single '/', so it counts as length 0. For
        // parent "/a" and key "/a/b/c": parentKeyLen is 2, the next '/' is at 4, and the child is
        // "b".
        int parentKeyLen = parentKey.equals("/") ? 0 : parentKey.length();
        
        for (String s: map.keySet()) {
            // The '/' check at parentKeyLen keeps "/ab" from counting as a child of "/a". The
            // length check excludes the parent key itself.
            if (s.startsWith(parentKey) && 
                s.length() > parentKeyLen + 1 &&
                s.charAt(parentKeyLen) == '/') 
            {
                //this is a child node
                int x = s.indexOf('/', parentKeyLen + 1);
                if (x < 0) {
                    //this is a leaf
                    s = s.substring(parentKeyLen + 1);
                } else {
                    //this is some layer of the tree
                    s = s.substring(parentKeyLen + 1, x);
                }
                // Deeper keys under the same child give the same name, so duplicates are dropped.
                // The order follows the HashMap, and the tree iterators sort it.
                if (s.length() > 0 && ! kidNames.contains(s)) {
                    kidNames.add(s);
                }
            }
        }
        
        return Collections.unmodifiableList(kidNames);
    }
    
    /**
     * Iterate across the paths in the tree under the root key.
     */
    public Iterator<String> iterator(String root) {
        return ConfigUtil.iterator(this, root);
    }
    
    /**
     * Iterate across all paths.
     */
    public Iterator<String> iterator() {
        return iterator("/");
    }
    
    ConfigSetter getSetter() {
        return setter;
    }
    
    /**
     * Private, so writes reach the map only through the Setter returned by getSetter.
     */
    private void setValue(String name, String value) {
        ConfigUtil.validatePathArgument(name);
        map.put(name, value);
    }
    
    private void remove(String name) {
        ConfigUtil.validatePathArgument(name);
        map.remove(name);
    }
    
    private class Setter implements ConfigSetter {
        @Override
        public void setValue(String name, String value) {
            InMemConfigImpl.this.setValue(name, value);
        }

        @Override
        public void remove(String name) {
            InMemConfigImpl.this.remove(name);
        }
    }
}
