/*
 * Maps the node-array view onto flat slash-separated keys in a Config under a fixed root, e.g.
 * root "/sequoia/otherstuff" with nodes {"a","b"} gives the key "/sequoia/otherstuff/a/b". Reads
 * go to the Config directly, while writes and removals go through a setter obtained from
 * ConfigFactory for that Config. Iteration turns each key under the root back into its node array.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;
import java.util.List;

public class SequoiaConfigImpl implements SequoiaConfig {
	
	public static String OTHERROOT = "/sequoia/otherstuff";
	public static String SEP = "/";
	/**
	 * Shared empty result, returned when there are no children and for the root key itself.
	 */
	private static final String[] zeroStrings = new String[] {};
	
	private final Config config;
	private final String root;
	
	protected SequoiaConfigImpl() {
		this(ConfigFactory.getConfig(), OTHERROOT);
	}
	
	protected SequoiaConfigImpl(final Config config, final String root) {
		this.config = config;
		this.root = root;
	}

	public String getValue(String[] nodes) {
		return config.getValue(buildKey(root, nodes));
	}

	public String[] getChildNames(String[] nodes) {
		List<String> children = config.getChildKeys(buildKey(root, nodes));
		if(children.isEmpty()) {
			return zeroStrings;
		}
		return children.toArray(new String[children.size()]);
	}

	public void setValue(String[] nodes, String value) {
		ConfigSetter configSetter = ConfigFactory.getSetter(config);
		String key = buildKey(root, nodes);
		configSetter.setValue(key, value);
	}

	public void removeValue(String[] nodes) {
		ConfigSetter configSetter = ConfigFactory.getSetter(config);
		String key = buildKey(root, nodes);
		configSetter.remove(key);
	}

	public Iterator<String[]> iterator() {
		final Iterator<String> it = ConfigUtil.iterator(config, root);
		return new AbstractIterator<String[]>() {
			@Override
			protected String[] getNext() {
				// Once the key iterator is exhausted null is returned, which this code uses as the
				// end marker.
				return it.hasNext() ? getNodes(root, it.next()) : null;
			}	
		};
			
	}
	
	/**
	 * An empty nodes array yields the root itself.
	 */
	private static String buildKey(String root, String[] nodes) {
		StringBuilder buf = new StringBuilder(root);
		for(String node : nodes) {
			buf.append(SEP);
			buf.append(node);
		}
		return buf.toString();	
	}
	
	
	private static String[] getNodes(String root, String s) {
		String relative = s.substring(root.length());
		// Strips the root and the leading separator, e.g. "/sequoia/otherstuff/a/b" gives
		// {"a","b"}; a key equal to the root gives an empty array. Expects s to start with root.
		return relative.isEmpty() ? zeroStrings : relative.substring(1).split(SEP);
	}

}
