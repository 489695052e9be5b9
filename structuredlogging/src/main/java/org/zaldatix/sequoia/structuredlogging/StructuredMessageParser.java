/*
 * Converts between JSON text and maps with a Jackson ObjectMapper held by each instance. It checks
 * that a parsed map has the fields of a structured log envelope. It extracts the "dests" field
 * with a streaming parser, without building the whole document. It also renders collections as
 * compact strings. Parse and write failures print a stack trace and return null or an empty result
 * instead of throwing.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class StructuredMessageParser {

	public static final String SEPARATOR = ",";
	public static final String ARROW = "=>";

	/**
	 * One mapper per parser instance, reused by every instance method.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Verification runs before flattening, so the check sees the nested "msg". Flattening copies
	 * msg's fields to the top level, overwriting keys with the same name, then drops "msg". For
	 * example {"level":"INFO","msg":{"a":1}} becomes {"level":"INFO","a":1}. A msg that is not a
	 * map is left in place. Invalid JSON or a failed check returns null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> parseMessage(String message, boolean flatten, boolean verify){

		Map<String,Object> msgMap = null;

		try{
			msgMap = mapper.readValue(message, Map.class);
			
			if (verify && !verifyMessageMap(msgMap)){
				msgMap = null;
			}

			if (flatten && msgMap != null){
				Object msg = msgMap.get("msg");
				if (msg instanceof Map<?,?>){
					msgMap.putAll((Map<String, Object>) msg);
					msgMap.remove("msg");
				}
			}
		}catch (IOException e) {
			msgMap = null;
			e.printStackTrace();
		}

		return msgMap;
	}

	/**
	 * Reads the top-level fields of a JSON message into a map, each value rendered as a string.
	 */
	public Map<String, Object> parseMessageByNodes(String message){
		JsonNode rootNode = null;
		Map<String, Object> results = new HashMap<String, Object>();

		try {
			// A parse failure leaves rootNode null, so the method returns an empty map rather than
			// null.
			rootNode = mapper.readValue(message, JsonNode.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(rootNode != null){
			Iterator<Map.Entry<String, JsonNode>> nodes = rootNode.getFields();
			while (nodes.hasNext()) {
				Map.Entry<String,JsonNode> entry = nodes.next();
				String key = entry.getKey();
				String value = "";
				JsonNode node = entry.getValue();
				if(key != null && value != null){
					// Renders an int field 3 as "3" and a double 2.5 as "2.5". Objects and arrays
					// are written back as JSON text, so {"x":1} stays "{\"x\":1}". Other scalars
					// use asText.
					if(node.isInt()){
						value = Integer.toString(node.asInt());
					}else if(node.isDouble()){
						value = Double.toString(node.asDouble());
					}else{
						value = node.isContainerNode() ? node.toString() : node.asText();
					}
					results.put(key, value);
				}
			}
		}
		
		return results;
	}

	/**
	 * Returns null if serialisation fails.
	 */
	public String writeMessageMap(Map<String,Object> msgMap) {
		try {
			return mapper.writeValueAsString(msgMap);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only when "dests" is a List and origin, host, level, date and ver are all
	 * Strings. In addition, "msg" must be either a map, with "event" absent or a String, or any
	 * other non-null value. A null map fails.
	 */
	public static boolean verifyMessageMap(Map<String,Object> msgMap){
		boolean verified = false;

		Object dests = null;
		Object origin = null;
		Object hostname = null;
		Object level = null;
		Object datetime = null;
		Object version = null;
		Object msg = null;

		if (msgMap != null){
			dests = msgMap.get("dests");
			origin = msgMap.get("origin");
			hostname = msgMap.get("host");
			level = msgMap.get("level");
			datetime = msgMap.get("date");
			version = msgMap.get("ver");
			msg = msgMap.get("msg");
		}

		if (	(dests instanceof List<?>) &&
				(origin instanceof String) &&
				(hostname instanceof String) &&
				(level instanceof String) &&
				(datetime instanceof String) &&
				(version instanceof String) ){

			if (msg instanceof Map<?,?>){
				Object eventName = msgMap.get("event");
				if (eventName == null || eventName instanceof String){
					verified = true;
				}
			}else if (msg != null){
				verified = true;
			}
		}

		return verified;
	}

	/**
	 * Returns the immutable empty list when the input is not an object or has no "dests". If
	 * parsing fails after "dests" is found, it returns the entries collected so far.
	 */
	public static List<String> destinationsFromStructuredMessage(String structuredMessage) {
		JsonFactory f = new JsonFactory();
		List<String> destList = Collections.emptyList();

		try {
			JsonParser p = f.createJsonParser(structuredMessage);
			if (p.nextToken() == JsonToken.START_OBJECT) {
				while (p.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = p.getCurrentName();
					// Makes the assumption that the field is at the root level
					// otherwise will need a push down level counter
					if ("dests".equals(fieldName)) {
						destList = new ArrayList<String>();

						// nextToken() gets the current value of the field (i.e. "dests":"JMON)
						if(p.nextToken() == JsonToken.START_ARRAY){
							//destinations was a list //

							while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() != null){  //while not end of destination array markers
								destList.add(p.getText());
							}
						}else{
							//destinations was a single string //
							destList.add(p.getText());
						}
						// Stops at the first "dests" found, ignoring the rest of the document.
						break;
					}
				}
			}
		}catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return destList;
	}

	/**
	 * Lists render in parentheses and Sets in braces; any other collection uses its own toString.
	 */
	public static String toString(Collection c) {
		if (c instanceof List) {
			return toString((List<?>)c);
		}
		if (c instanceof Map) {
			return toString((Map<?,?>)c);
		}
		if (c instanceof Set) {
			return toString((Set<?>)c);
		}
		return c.toString();
	}

	/**
	 * The separator goes before every element except the first, with no spaces: [a, b] gives
	 * "(a,b)" and an empty list gives "()".
	 */
	public static String toString(List<?> l) {
		StringBuilder sb = new StringBuilder("(");
		String sep = "";
		for (Object object : l) {
			sb.append(sep).append(String.valueOf(object));
			sep = SEPARATOR;
		}
		return sb.append(")").toString();
	}

	/**
	 * Each entry is written as key=>value, so {k=1, j=2} gives "[k=>1,j=>2]" in the map's own
	 * iteration order.
	 */
	public static String toString(Map<?,?> m) {
		StringBuilder sb = new StringBuilder("[");
		String sep = "";
		for (Object object : m.keySet()) {
			sb.append(sep).append(String.valueOf(object)).append(ARROW).append(String.valueOf(m.get(object)));
			sep = SEPARATOR;
		}
		return sb.append("]").toString();
	}

	/**
	 * Same layout as the list form but in braces, so a set of a and b gives "{a,b}" in the set's
	 * iteration order.
	 */
	public static String toString(Set<?> s) {
		StringBuilder sb = new StringBuilder("{");
		String sep = "";
		for (Object object : s) {
			sb.append(sep).append(String.valueOf(object));
			sep = SEPARATOR;
		}
		return sb.append("}").toString();
	}

}
