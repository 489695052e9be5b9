package org.zaldatix.sequoia.config;

import java.util.Iterator;

/**
 * 
 * Provides access to "otherstuff" as a hierarchial tree structure.
 * 
 * Strings naming nodes in the tree are passed as arrays of strings,
 * where each element is one deeper in the hierarchical tree.
 * 
 */
public interface SequoiaConfig extends Iterable<String[]> {

	/**
	 * Each array element names one level, starting from the top of the tree.
	 */
	public String getValue(String[] nodes);
	
	public String[] getChildNames(String[] nodes);
	
	public void setValue(String[] nodes, String value);
	
	public void removeValue(String[] nodes);
	
	/**
	 * Each element yielded is the path of one node, as an array of node names.
	 */
	public Iterator<String[]> iterator();
	
}
