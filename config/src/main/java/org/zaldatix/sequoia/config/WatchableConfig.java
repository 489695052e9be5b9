package org.zaldatix.sequoia.config;

import java.util.Iterator;

/**
 * 
 * Provides access to "watchable" as a collection of rows, 
 * where each row consists of four elements
 *
 * - service
 * - type
 * - item
 * - value
 * 
 * The values are all Strings.
 * 
 */
public interface WatchableConfig extends Iterable<WatchableConfig.Row> {

	public Iterator<WatchableConfig.Row> allRows();
	/**
	 * Matches matchString against whole stored keys rather than against separate parts.
	 */
	public Iterator<WatchableConfig.Row> matchingRows(String matchString);
	public Iterator<WatchableConfig.Row> matchingRows(String service, String type, String item);

	public String getValue(String service, String type, String item);
	
	public void setValue(String service, String type, String item, String value);
	
	public void removeItem(String service, String type, String item);
	
	/**
	 * One stored value together with the three key parts it is stored under.
	 */
	public interface Row {
		public String getService();
		public String getType();
		public String getItem();
		public String getValue();
	}
	
}
