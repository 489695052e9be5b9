package org.zaldatix.sequoia.structuredlogging;

/**
 * An interface for encoding an object to JSON.
 */
public interface JsonEncodable {
	/**
	 * Returns this object's JSON text; encodeObject can use it.
	 */
	public String toJson();
}
