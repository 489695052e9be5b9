/*
 * Path validation plus depth-first iterators over a Config's key tree. ConfigTreeIterator walks
 * every key under a node. MatchingConfigTreeIterator walks only branches whose node names match a
 * sequence of patterns, one per level. Each gives TreeIterator a sorted child list and a subtree
 * per child, and builds child paths the same way.
 */
package org.zaldatix.sequoia.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConfigUtil {
    /**
     * Accepts "/" alone; any other path must start with '/', contain no "//" and not end with '/'.
     * "/a/b" passes, while "a/b", "/a//b" and "/a/" throw. An empty string throws
     * StringIndexOutOfBoundsException from charAt(0).
     */
    public static void validatePathArgument(String s) {
        if (s.charAt(0) != '/') {
            throw new IllegalArgumentException("Path must start with / character");
        }
        if (s.length() == 1) {  // s is "/"
            return;
        }
        if (s.contains("//")) {
            throw new IllegalArgumentException("Invalid path string \"" 
                                              + s + "\" contains empty node");
        }
        if (s.charAt(s.length() - 1) == '/') {
            throw new IllegalArgumentException("Path must not end with / character");
        }
    }

    public static Iterator<String> matchingStrings(Iterator<String> it, String substring) {
        return new ContainsStringIterator(it, substring);
    }

    static class ConfigTreeIterator extends TreeIterator<String> {
        private final Config config;
        
        public ConfigTreeIterator(Config config, String parent) {
            super(parent);
            this.config = config;
        }

        @Override
        protected Iterator<String> getChildren() {
            // Copies and sorts the child names so siblings are visited alphabetically; a null or
            // empty child list yields no children.
            return sort(config.getChildKeys(getNode())).iterator();
        }
    
        @Override
        protected TreeIterator<String> getChildSubtree(String kid) {
            return new ConfigTreeIterator(config, newPath(getNode(), kid));
        }
        
        private static String newPath(String parent, String kid) {
            // Joining under the root gives "/kid" rather than "//kid", which validatePathArgument
            // would reject.
            return (parent.equals("/") ? "" : parent) + "/" + kid;  
              //special case this or you end up with "//" for the root 
        }
        
        private static List<String> sort(List<String> strings) {
            if (strings == null || strings.size() == 0) {
                return Collections.emptyList();
            } else {
                List<String> sortedStrings = new ArrayList<String>(strings);
                Collections.sort(sortedStrings);
                return sortedStrings;
            }
        }
    }
    
    /**
     * nodes holds one pattern per level below the starting node, and nodeIndex is the level this
     * instance filters. With nodes {"svc","*"} from "/sequoia", children of "/sequoia" must match
     * "svc", their children may be anything, and no children are listed below that.
     */
    static class MatchingConfigTreeIterator extends TreeIterator<String> {
        private final Config config;
        private final String[] nodes;
        private final int nodeIndex;

        public MatchingConfigTreeIterator(Config config, String parent, String[] nodes) {
            this(config, parent, nodes, 0);
        }
        
        private MatchingConfigTreeIterator(Config config, String parent, String[] nodes, int nodeIndex){
            super(parent);
            this.config = config;
            this.nodes = nodes;
            this.nodeIndex = nodeIndex;
        }

        @Override
        protected Iterator<String> getChildren() {
            // Past the last pattern the walk stops descending; a null nodes array means no
            // filtering at any depth.
            if ((nodes != null && nodeIndex >= nodes.length)) {
                List<String> emptyList = Collections.emptyList();
                return emptyList.iterator();
            }
            Iterator<String> it = sort(config.getChildKeys(getNode())).iterator();
            if(nodes != null && nodeIndex < nodes.length) {
                it = new MatchingStringIterator(it, nodes[nodeIndex]);
            }
            return it;
        }
    
        @Override
        protected TreeIterator<String> getChildSubtree(String kid) {
            // Each level down advances nodeIndex, so the child's children are filtered by the next
            // pattern.
            return new MatchingConfigTreeIterator(config, newPath(getNode(), kid), nodes, nodeIndex+1);
        }
        
        private static String newPath(String parent, String kid) {
            return (parent.equals("/") ? "" : parent) + "/" + kid;  
              //special case this or you end up with "//" for the root 
        }
        
        private static List<String> sort(List<String> strings) {
            if (strings == null || strings.size() == 0) {
                return Collections.emptyList();
            } else {
                List<String> sortedStrings = new ArrayList<String>(strings);
                Collections.sort(sortedStrings);
                return sortedStrings;
            }
        }
    }
    
    public static Iterator<String> iterator(Config config, String node) {
        return new ConfigTreeIterator(config, node);
    }
    /**
     * A call with only config and node resolves to the unfiltered overload above; extra arguments
     * select per-level pattern matching.
     */
    public static Iterator<String> iterator(Config config, String node, String... nodes) {
        return new MatchingConfigTreeIterator(config, node, nodes);
    }
}
