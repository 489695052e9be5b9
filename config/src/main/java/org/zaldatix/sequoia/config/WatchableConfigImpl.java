/*
 * Stores watchable rows as keys of the form root/service/type/item, with the row's value as the
 * key's value. Service and type are lowercased and null becomes empty, while item is kept as
 * given. getValue, setValue and removeItem build that key; the row iterators list keys from the
 * Config and parse each back into a Row, skipping keys that lack any of the three levels. The
 * three-part matchingRows passes its parts to ConfigUtil.iterator, while the single-string form
 * filters every key under the root through ConfigUtil.matchingStrings.
 */
package org.zaldatix.sequoia.config;

import java.util.Iterator;

public class WatchableConfigImpl implements WatchableConfig {

	public static String WATCHABLEROOT = "/sequoia/watchable";
	public static String SEP = "/";
	public static String WILDCARD = "*";

	private final Config config;
	private final String root;

	/**
	 * Immutable holder for one parsed key and its value.
	 */
	public static class Row implements WatchableConfig.Row {

		private final String service;
		private final String type;
		private final String item;
		private final String value;

		public Row(String service, String type, String item, String value) {
			this.service = service;
			this.type = type;
			this.item = item;
			this.value = value;
		}

		public String getService() {
			return service;
		}

		public String getType() {
			return type;
		}

		public String getItem() {
			return item;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "[ Service: " + service + " Type: " + type + " Item: " + item + " Value: " + value + " ]";
		}

	}

	protected WatchableConfigImpl() {
		this(ConfigFactory.getConfig(), WATCHABLEROOT);
	}

	protected WatchableConfigImpl(final Config config, final String root) {
		this.config = config;
		this.root = root;
	}

	public Iterator<WatchableConfig.Row> allRows() {
		return iterator();
	}

	public Iterator<WatchableConfig.Row> iterator() {
		// canonicalize leaves "*" unchanged, so all three levels are passed as "*".
		return matchingRows("*", "*", "*");
	}

	public Iterator<WatchableConfig.Row> matchingRows(String matchString) {
		return rows(ConfigUtil.matchingStrings(rowStrings(), matchString));
	}

	public Iterator<WatchableConfig.Row> matchingRows(String service, String type, String item) {
		final Iterator<String> it = ConfigUtil.iterator(config, root,
														canonicalize(service),
														canonicalize(type),
														item);
		return new AbstractIterator<WatchableConfig.Row>() {
			@Override
			protected WatchableConfig.Row getNext() {
				while(it.hasNext()) {
					WatchableConfig.Row row = newRow(it.next());
					// A key such as root/web/http with no item level parses to a null item and is
					// skipped.
					if((row.getService() != null) && (row.getType() != null) && (row.getItem() != null)) {
						return row;
					}
				}
				return null;
			}	
		};	
	}

	/**
	 * Same filtering as the three-part matchingRows, applied to any iterator of full key strings.
	 */
	private Iterator<WatchableConfig.Row> rows(Iterator<String> it) {
		return new AbstractIterator<WatchableConfig.Row>() {
			@Override
			protected WatchableConfig.Row getNext() {
				while(it.hasNext()) {
					WatchableConfigImpl.Row row = newRow(it.next());
					if((row.getService() != null) && (row.getType() != null) && (row.getItem() != null)) {
						return row;
					}
				}
				return null;
			}	
		};	
	}	

	public String getValue(String service, String type, String item) {
		String key = buildKey(root, service, type, item);
		return config.getValue(key);
	}

	public void setValue(String service, String type, String item, String value) {
		ConfigSetter configSetter = ConfigFactory.getSetter(config);
		String key = buildKey(root, service, type, item);
		configSetter.setValue(key, value);
	}

	public void removeItem(String service, String type, String item) {
		ConfigSetter configSetter = ConfigFactory.getSetter(config);
		String key = buildKey(root, service, type, item);
		configSetter.remove(key);
	}

	private static String buildKey(String root, String service, String type, String item) {
		// Example: root "/sequoia/watchable", service "Web", type null, item "Port" gives
		// "/sequoia/watchable/web//Port"; item keeps its case, so "Port" and "port" are different
		// keys.
		return root + SEP + canonicalize(service) + SEP + canonicalize(type) + SEP + item;
	}

	private WatchableConfigImpl.Row newRow(String key) {
		// Keys outside the root cannot be parsed into a row.
		if(!key.startsWith(root)) {
			throw new RuntimeException("missing root");
		}
		// Example: "/sequoia/watchable/web/http/port" leaves "/web/http/port", which splits to
		// {"", "web", "http", "port"}; tokens past the fourth are ignored.
		String[] tokens = key.substring(root.length()).split("/");  // first token is empty string
		String value = config.getValue(key);
		String service = null;
		String type = null;
		String item = null;
		if(tokens.length > 1) {
			service = tokens[1];
		}
		if(tokens.length > 2) {
			type = tokens[2];
		}
		if(tokens.length > 3) {
			item = tokens[3];
		}
		return new WatchableConfigImpl.Row(service, type, item, value);
	}

	private Iterator<String> rowStrings() {
		return config.iterator(root);	

	}

	// simple wildcard match: '*' in re matches any run of characters,
	// all other characters must match literally and in order
        static boolean reMatches(String s, String re) {
		if(s.equals(re)) {
			return true;
		}
		// String.split drops trailing empty strings, so "*" splits to an empty array; both guards
		// below then short-circuit on the '*' checks and the loop does nothing, giving true.
		String[] subs = re.split("\\*");

		// Unless the RE starts (ends) with '*', the first (last)
		// element in subs must be a prefix (suffix) of s
		if(!(re.startsWith("*") || s.startsWith(subs[0]))) {
			return false; 
		}
		if(!(re.endsWith("*") || s.endsWith(subs[subs.length-1]))) {
			return false; 
		}

		int i = 0;
		for(String sub : subs) {
			// A leading '*' or '**' produces empty pieces, which need no match.
			if(sub.equals("")) {
				continue; //reduntant *
			}
			int x = s.indexOf(sub, i);
			if(x < 0) {
				return false;
			}
			// Advancing past each match makes later pieces match further right without overlap,
			// e.g. "webserver" against "web*er": "web" at 0 sets i to 3, then "er" is found at 4.
			i = x + sub.length();
		}
		return true;
	}

	/**
	 * null becomes "" so a missing service or type still builds a key with an empty level.
	 */
	private static String canonicalize(String s) {
		if(s == null) {
			return "";
		}
		return s.toLowerCase();
	}

}
