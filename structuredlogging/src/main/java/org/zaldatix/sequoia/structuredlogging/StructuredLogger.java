/*
 * Turns each SLF4J log call into one JSON object holding the enabled destinations, origin, host,
 * level, UTC date, format version, subclass fields and the message. Each log and level-named
 * method requires the level, the origin and at least one destination to be enabled. It then builds
 * this envelope with a Jackson generator, and falls back to hand-built text if that fails. A
 * message that parses as one non-empty JSON object is nested as it is; other text becomes an
 * escaped string, with any stack trace merged into it. Separately, captainsLog validates an extra
 * object, stamps it with request and event fields and writes it through its own named logger.
 */
package org.zaldatix.sequoia.structuredlogging;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Main implementation of the SGK structured logging library
 */
public class StructuredLogger implements IStructuredLogger {
	//
	// ****** base SL class ********
	//

	protected final Logger logger;
	/**
	 * Pairs the given logger with FQCN. Every non-captains write and every level check goes
	 * through this wrapper, not through logger directly.
	 */
	protected LoggerWrapper wrapper;
	/**
	 * Categories offered to each message. The level checks require at least one of them to be
	 * enabled, and only the enabled subset is written to "dests".
	 */
	protected final DestinationCategorySet destCategories;
	/**
	 * Source of the "origin" field through getFullname. When its isEnabled is false, every level
	 * check fails and nothing is logged through wrapper.
	 */
	protected final OriginCategory originCategory;
	/**
	 * One mapper per instance. It supplies the generator factory for envelopes, turns captainsLog
	 * extras into trees, reparses JSON messages to add stack traces and serializes objects in
	 * encodeObject.
	 */
	protected final ObjectMapper jsonMapper;
	/**
	 * GMT formatter for the "date" field. It holds mutable state, so it is only used through
	 * formatDate, which locks it.
	 */
	protected final DateFormat dateFormat;
	/**
	 * Optional override set by setHostname. While it is null, getHostname asks OriginCategory on
	 * every call.
	 */
	protected String hostname;
	/**
	 * Value of the SGK_APP environment variable, read at construction. System.getenv gives null
	 * when the variable is unset, and this value becomes the captains "origin" field.
	 */
	protected String app_name;

	//
	// ****** captain's log impl ********
	//
	
	// "captains log" is an extension of structured logging
	protected final Logger captainsLogger;
    /**
     * Writes captains entries. It is built over a logger looked up by CAPTAINS_FQCN, independent
     * of the logger given to the constructor.
     */
    protected LoggerWrapper captainsWrapper;
	/**
	 * Serves both as the logger name for captains entries and as the class name handed to their
	 * wrapper.
	 */
	protected static final String CAPTAINS_FQCN = "org.zaldatix.sequoia.structuredlogging.captainslogger";
	/**
	 * Header read by the HttpServletRequest overloads. A request without it yields null, which
	 * captainsLog turns into an empty request id.
	 */
	protected static final String REQUESTID_HEADER = "X-JSTOR-RequestId";
	/**
	 * Read into app_name by every constructor.
	 */
	public static final String APP_NAME_ENV_VAR = "SGK_APP";
	
	/** Fully qualified class name for logging context. */
	protected static String FQCN = StructuredLogger.class.getName();

	/**
	 * Written as "ver" in every envelope, by both the generator path and the hand-built path.
	 */
	private static final String MESSAGE_FORMAT_VERSION     = "1.1";
	/**
	 * The generator path writes these fields in the order dests, origin, host, level, date, ver,
	 * then any subclass fields, then msg.
	 */
	public static final String DESTINATIONS_FIELDNAME     = "dests";
	public static final String ORIGIN_FIELDNAME           = "origin";
	public static final String MESSAGE_FIELDNAME          = "msg";
	public static final String HOSTNAME_FIELDNAME         = "host";
	public static final String LEVEL_FIELDNAME            = "level";
	public static final String DATETIME_FIELDNAME         = "date";
	public static final String VERSION_FIELDNAME          = "ver";
	/**
	 * Only half of this is applied. A trimmed message longer than 400000 characters is cut to its
	 * first 400000 and gets "...trimmed" appended, 400010 characters in all; a stack trace is
	 * added after the cut and is not counted.
	 */
	public static final int    MAX_MESSAGE_SIZE           = 800000;
	public static final String STACK_TRACE_FIELDNAME	  = "stackTrace";
	/**
	 * Second precision with no zone marker. getUTCFormat pins the zone to GMT, so the epoch
	 * instant formats as "1970-01-01 00:00:00".
	 */
	public static final String DATE_TIME_PATTERN          = "yyyy-MM-dd HH:mm:ss";
	public static final String TRIMMED_MESSAGE_SUFFIX     = "...trimmed";

	/**
	 * Per-instance source of the "tstamp_usec" value written by captainsLog.
	 */
	private MicroTimer microTimer;
	
	/**
	 * Static factory used only by parsesAsOneValue, so the static isJsonString check needs no
	 * instance mapper.
	 */
	private static final JsonFactory JSON_FACTORY = new MappingJsonFactory();
	

	/**
	 * Keys that captainsLog writes itself and refuses in a caller's extra object. "eventid" is not
	 * listed, so an extra's eventid is silently replaced, and "dests" is merged rather than
	 * refused.
	 */
	private static final Set<String> PREDEFINED_FIELDS;
	static {
	    // Double-brace initialization: an anonymous HashSet subclass whose instance initializer
	    // adds the four names.
	    PREDEFINED_FIELDS = new HashSet<String>() {{
	        add("requestid");
	        add("tstamp_usec");
	        add("origin");
	        add("eventtype");
	    }};
	}
	
	/**
	 * Creates a new StructuredLogger instance with the default destination set.
	 * 
	 * @param logger A user chosen logger
	 */
	protected StructuredLogger(Logger logger) { 
		
		// Construct the wrapper
		this.logger = logger;
		// Every constructor repeats the same setup and differs only in how destCategories and
		// originCategory are chosen.
		this.wrapper = new LoggerWrapper( logger, StructuredLogger.FQCN );

		// Defaulting the destinations
		this.destCategories = DestinationCategorySet.defaultSet();
		
		// Only the two constructors that take an OriginCategory parameter set the origin from the
		// caller; the others use this default.
		this.originCategory = OriginCategory.getDefault();
		
	    // A new mapper for each instance, not one shared across loggers.
	    this.jsonMapper = new ObjectMapper();
	    
	    // Setup the date formatter 
	    this.dateFormat = getUTCFormat(DATE_TIME_PATTERN);

        // Each instance keeps its own timer for captains timestamps.
        this.microTimer = new MicroTimer();
        
        //Setup captains log
        this.app_name = System.getenv(APP_NAME_ENV_VAR);
        
        // Looked up by name, so every instance writes captains entries to the same named logger,
        // whatever logger it was given.
        this.captainsLogger = LoggerFactory.getLogger(CAPTAINS_FQCN);
        this.captainsWrapper = new LoggerWrapper(captainsLogger, CAPTAINS_FQCN);
	}
	
	/**
	 * Creates a new StructuredLogger instance.
	 * 
	 * @param logger A user chosen logger
	 * @param destCategory The destination category of the logger
	 */
	protected StructuredLogger(Logger logger, DestinationCategory destCategory) {

		// Construct the wrapper
		this.logger = logger;
		this.wrapper = new LoggerWrapper(logger, FQCN);
		
		// A single category is wrapped in a set, so the rest of the class only deals with
		// DestinationCategorySet.
		this.destCategories = DestinationCategorySet.of(destCategory);
		this.originCategory = OriginCategory.getDefault();
		
	    this.jsonMapper = new ObjectMapper();
	    
	    // Setup the date formatter 
	    this.dateFormat = getUTCFormat(DATE_TIME_PATTERN);
	    
	    this.microTimer = new MicroTimer();

	    //Setup captains log
        this.app_name = System.getenv(APP_NAME_ENV_VAR);

        this.captainsLogger = LoggerFactory.getLogger(CAPTAINS_FQCN);
        this.captainsWrapper = new LoggerWrapper(captainsLogger, CAPTAINS_FQCN);
    }
	
	/**
	 * Creates a new StructuredLogger instance with n destination categories.
	 * 
	 * @param logger
	 * @param destCategories
	 */
	protected StructuredLogger(Logger logger, DestinationCategorySet destCategories) {
		// Construct the wrapper
		this.logger = logger;
		this.wrapper = new LoggerWrapper(logger, FQCN);

		// The caller's set is kept as passed. A null set would make the first level check throw at
		// areAnyEnabled.
		this.destCategories = destCategories;
		
		this.originCategory = OriginCategory.getDefault();
		
	    this.jsonMapper = new ObjectMapper();
	    
	    // Setup the date formatter 
	    this.dateFormat = getUTCFormat(DATE_TIME_PATTERN);
	    
	    this.microTimer = new MicroTimer();
	    
        //Setup captains log
        this.app_name = System.getenv(APP_NAME_ENV_VAR);

        this.captainsLogger = LoggerFactory.getLogger(CAPTAINS_FQCN);
	    this.captainsWrapper = new LoggerWrapper(captainsLogger, CAPTAINS_FQCN);
	}
	
	/**
	 * Creates a new StructuredLogger instance.
	 * 
	 * @param logger A user chosen logger
	 * @param destCategory The destination category of the logger
	 * @param originCategory The origin category of the logger
	 */
	protected StructuredLogger(Logger logger, DestinationCategory destCategory, OriginCategory originCategory) {

		// Construct the wrapper
		this.logger = logger;
		this.wrapper = new LoggerWrapper( logger, FQCN );

		this.destCategories = DestinationCategorySet.of(destCategory);
		// Must not be null, because the level checks call isEnabled on it and the envelope
		// builders call getFullname on it.
		this.originCategory = originCategory;
		
	    this.jsonMapper = new ObjectMapper();
	    
	    // Setup the date formatter 
	    this.dateFormat = getUTCFormat(DATE_TIME_PATTERN);
	    
	    this.microTimer = new MicroTimer();

	    //Setup captains log
        this.app_name = System.getenv(APP_NAME_ENV_VAR);

        this.captainsLogger = LoggerFactory.getLogger(CAPTAINS_FQCN);
        this.captainsWrapper = new LoggerWrapper(captainsLogger, CAPTAINS_FQCN);
    }
	
	/**
	 * Creates a new StructuredLogger instance with n destination categories.
	 * 
	 * @param logger
	 * @param destCategories
	 * @param originCategory
	 */
	protected StructuredLogger(Logger logger, DestinationCategorySet destCategories, OriginCategory originCategory) {
		// Construct the wrapper
		this.logger = logger;
		this.wrapper = new LoggerWrapper(logger, FQCN );

		this.destCategories = destCategories;
		
		this.originCategory = originCategory;
		
	    this.jsonMapper = new ObjectMapper();
	    
	    // Setup the date formatter 
	    this.dateFormat = getUTCFormat(DATE_TIME_PATTERN);
	    
	    this.microTimer = new MicroTimer();
	    
        //Setup captains log
        this.app_name = System.getenv(APP_NAME_ENV_VAR);

        this.captainsLogger = LoggerFactory.getLogger(CAPTAINS_FQCN);
        this.captainsWrapper = new LoggerWrapper(captainsLogger, CAPTAINS_FQCN);
	}

    @Override
    public String getHostname() {
        // Checked on every call, so a later setHostname takes effect from the next message.
        return this.hostname != null ? this.hostname : OriginCategory.getHostname();
    }

    @Override
    public void setHostname(String hostname) {
        // Passing null restores the OriginCategory fallback.
        this.hostname = hostname;
    }

    /***** Captain's Log methods *****/
    
    @Override
    public ObjectNode captainsLog(String requestid, String eventtype) throws InvalidCaptainsArg {
        // All of these overloads reach the four-argument form, defaulting level to INFO and extra
        // to null.
        return captainsLog(Level.INFO, requestid, eventtype, null);
    }
    
    @Override
    public ObjectNode captainsLog(HttpServletRequest request, String eventtype) throws InvalidCaptainsArg {
        // The request itself must be non-null, since getHeader is called on it directly.
        return captainsLog(Level.INFO, request.getHeader(REQUESTID_HEADER), eventtype, null);
    }
    
    @Override
    public ObjectNode captainsLog(Level level, String requestid, String eventtype) throws InvalidCaptainsArg {
        return captainsLog(level, requestid, eventtype, null);
    }
    
    @Override
    public ObjectNode captainsLog(Level level, HttpServletRequest request, String eventtype) throws InvalidCaptainsArg {
        return captainsLog(level, request.getHeader(REQUESTID_HEADER), eventtype, null);
    }
    
    @Override
    public ObjectNode captainsLog(String requestid, String eventtype, Object extra) throws InvalidCaptainsArg {
        return captainsLog(Level.INFO, requestid, eventtype, extra);
    }
    
    @Override
    public ObjectNode captainsLog(HttpServletRequest request, String eventtype, Object extra) throws InvalidCaptainsArg {
        return captainsLog(Level.INFO, request.getHeader(REQUESTID_HEADER), eventtype, extra);
    }
    
    @Override
    public ObjectNode captainsLog(Level level, HttpServletRequest request, String eventtype, Object extra) throws InvalidCaptainsArg {
        return captainsLog(level, request.getHeader(REQUESTID_HEADER), eventtype, extra);
    }
    
    @Override
    public ObjectNode captainsLog(Level level, String requestid, String eventtype, Object extra) throws InvalidCaptainsArg {
        // A missing id is logged as an empty string and is never rejected.
        requestid = requestid != null ? requestid : "";
        
        // Event type is the one required argument. A null or "" value ends the call with
        // InvalidCaptainsArg before anything is logged.
        if (eventtype == null || eventtype.isEmpty()) {
            throw new InvalidCaptainsArg("eventtype is null or empty");
        }
        ObjectNode map;
        // valueToTree maps the extra through Jackson. A Map or bean becomes an object node and is
        // used as the record base, so a map {user=x} gives {"user":"x"}; a String, number or
        // collection gives a non-object node and is refused.
        if (extra != null) {
            JsonNode tree = jsonMapper.valueToTree(extra);
            if (! tree.isObject()){
                throw new InvalidCaptainsArg("extra arg does not JSON-ize to an object node");
            }
            map = (ObjectNode) tree;
        } else {
            map = jsonMapper.createObjectNode();
        }
        
        // Refuses an extra that already uses any reserved key and reports the clash. An extra with
        // "origin" fails with "[origin]" in the message.
        Set<String> intersect = new HashSet<String>(PREDEFINED_FIELDS);
        intersect.retainAll(Sets.newHashSet(map.getFieldNames()));
        if (intersect.size() > 0){
            throw new InvalidCaptainsArg("Invalid params passed to captains logger: " + intersect.toString());
        }
        // These fields are written after the check, so they always hold this call's values.
        // eventid is not reserved and overwrites whatever the extra had.
        map.put("requestid",  requestid);
        map.put("eventtype",  eventtype);
        // Microsecond timestamp from the per-instance timer.
        map.put("tstamp_usec", microTimer.getMicroTimestamp());
        map.put("eventid",    UUID.randomUUID().toString());
        // Taken from SGK_APP at construction, not from the origin category.
        map.put("origin",     this.app_name);
        // A caller-supplied dests must be an array of strings. CAPTAINS_LOG is appended unless it
        // is present, so ["A"] becomes ["A","CAPTAINS_LOG"] while ["CAPTAINS_LOG"] stays
        // unchanged.
        if (map.has(DESTINATIONS_FIELDNAME)) {
            boolean hasCLDest = false;
            if (! map.get(DESTINATIONS_FIELDNAME).isArray()){
                throw new InvalidCaptainsArg(
                    "dests field must be array.  got: " + 
                    map.get(DESTINATIONS_FIELDNAME).toString()
                );
            }
            //see if map contains the CAPTAINS_LOG dest, and check types
            for (JsonNode dest : map.get(DESTINATIONS_FIELDNAME)) {
                if (! dest.isTextual()){
                    throw new InvalidCaptainsArg("items in '" + DESTINATIONS_FIELDNAME + "' field must be strings");
                }
                if (DestinationCategory.CAPTAINS_LOG.name().equals(dest.asText())){
                    hasCLDest = true;
                }
            }
            if (! hasCLDest){
                ((ArrayNode) map.get(DESTINATIONS_FIELDNAME)).add(DestinationCategory.CAPTAINS_LOG.name());
            }
        } else {
            // Without dests, the record gets an array holding only CAPTAINS_LOG.
            map.putArray(DESTINATIONS_FIELDNAME);
            ((ArrayNode) map.get(DESTINATIONS_FIELDNAME)).add(DestinationCategory.CAPTAINS_LOG.name());
        }
        // The record is written as it is, without the envelope, and no isLevelEnabled or category
        // check guards this call.
        captainsWrapper.log(level, map.toString());
        // The same node is returned. It was already serialized above, so changing it afterwards
        // does not change what was logged.
        return map;
    }
	    
    /***** StructuredLogging methods *****/
    
	/**
	 * Hook that lets sub-classes add custom fields while the json is being built.
	 * 
	 * @throws IOException
	 */
    protected void addExtraStringFields(JsonGenerator jsonGen) throws IOException { }
    
    /**
     * Builds the envelope with a Jackson generator that writes into a StringWriter. The message is
     * trimmed, cut to half of MAX_MESSAGE_SIZE, given any stack trace, and then written raw when
     * it is one JSON object, or as a string otherwise. A null level becomes "" and a null
     * timestamp becomes the current time. If the generator throws IOException, the hand-built form
     * is returned instead.
     */
    private String structuredMessage(DestinationCategorySet destSet, OriginCategory origin, Level level, Date timestamp, String msg, Throwable throwable) {

    	String structuredMessage;
    	
    	if(timestamp == null) {
    		timestamp = new Date();
    	}

    	//Reduce size of message if too large
    	String trimmedMsg = (msg != null) ? msg.trim() : "";
		// A 500000-character message keeps characters 0 to 399999 plus the suffix.
		if(trimmedMsg.length() > (MAX_MESSAGE_SIZE / 2))
		{
			trimmedMsg = trimmedMsg.substring(0, MAX_MESSAGE_SIZE / 2) + TRIMMED_MESSAGE_SUFFIX;
		}
		    	
    	try {
        	StringWriter sw = new StringWriter();
         
            JsonGenerator g = jsonMapper.getJsonFactory().createJsonGenerator(sw);
            g.writeStartObject();
                g.writeArrayFieldStart(DESTINATIONS_FIELDNAME);
                    // An empty enabled subset still writes an empty array. The log methods never
                    // get here in that case, because their check needs one enabled category, but
                    // the public structuredMessage overloads do not check.
                    for (DestinationCategory cat : enabledSubset(destSet)) {
                        g.writeString(cat.name());
                    }
                g.writeEndArray();
                g.writeStringField(ORIGIN_FIELDNAME, origin.getFullname());
                g.writeStringField(HOSTNAME_FIELDNAME, getHostname());
                g.writeStringField(LEVEL_FIELDNAME, level != null ? level.toString() : "");
                g.writeStringField(DATETIME_FIELDNAME, formatDate(timestamp));
                g.writeStringField(VERSION_FIELDNAME, MESSAGE_FORMAT_VERSION);
                
                // The hook runs inside the open object, so it must write complete name/value
                // pairs. A bare value makes the generator throw an IOException, which lands in the
                // fallback below.
                addExtraStringFields(g);
                
                g.writeFieldName(MESSAGE_FIELDNAME);
                
            	// The trace is added after the size cut, so it is never trimmed.
            	if (throwable != null) {
            		trimmedMsg = appendStackTraceToMessage(trimmedMsg, throwable);
            	}
                
                // writeRawValue copies the text unescaped. A msg of {"a":1} gives "msg":{"a":1},
                // while hello gives "msg":"hello" and {} gives "msg":"{}".
                if (isJsonString(trimmedMsg)) {
                    g.writeRawValue(trimmedMsg);
                } else {
                    g.writeString(trimmedMsg);
                }
                
            g.writeEndObject();
            g.close();
            structuredMessage = sw.toString();
        } catch(IOException e) {
        	//If serializing fails, fall back to building the message by hand
        	e.printStackTrace();
            // The fallback gets the original msg, not trimmedMsg, and repeats the trim, cut and
            // trace steps itself.
            structuredMessage = manuallyStructuredMessage(destSet, origin, level, timestamp, msg, throwable);
        }

		return structuredMessage;
    }
    
    /*
     * Method that takes log parameters to construct a loggable message 
     * where the msg does not include separate JSON string parsing
     */
    String manuallyStructuredMessage(DestinationCategorySet destSet, OriginCategory origin, Level level, Date timestamp, String msg, Throwable throwable) {
    	if (timestamp == null) {
            timestamp = new Date();
        }

    	// Names are joined with commas, each inside quotes, for example "A","B"; they are not
    	// escaped.
    	StringBuilder destinations = new StringBuilder();

        for (final DestinationCategory cat: enabledSubset(destSet)) {
        	if (destinations.length() != 0) {
        		destinations.append(",");
        	}
        	
            destinations.append("\"").append(cat.name()).append("\"");
        }
    	
        StringBuilder message = new StringBuilder();
        message.append("{\"").append(DESTINATIONS_FIELDNAME).append("\":[").append(destinations.toString()).append("],");
        // Only msg goes through escape. Origin, host, level and date are appended as returned.
        message.append("\"").append(ORIGIN_FIELDNAME).append("\":\"").append(origin.getFullname()).append("\",");
        message.append("\"").append(HOSTNAME_FIELDNAME).append("\":\"").append(getHostname()).append("\",");
        message.append("\"").append(LEVEL_FIELDNAME).append("\":\"").append(level != null ? level.toString() : "").append("\",");
        message.append("\"").append(DATETIME_FIELDNAME).append("\":\"").append(formatDate(timestamp)).append("\",");
        message.append("\"").append(VERSION_FIELDNAME).append("\":\"").append(MESSAGE_FORMAT_VERSION).append("\",");
        // This path never calls addExtraStringFields, so subclass fields are absent from fallback
        // output.
        message.append("\"").append(MESSAGE_FIELDNAME).append("\":");
        String trimmedMsg = (msg != null) ? msg.trim() : "";
    	
    	//Reduce size of message if too large
		if(trimmedMsg.length() > (MAX_MESSAGE_SIZE / 2))
		{
			trimmedMsg = trimmedMsg.substring(0, MAX_MESSAGE_SIZE / 2) + TRIMMED_MESSAGE_SUFFIX;
		}
        
        if (throwable != null) {
        	trimmedMsg = appendStackTraceToMessage(trimmedMsg, throwable);
        }
        
        // Same choice as the generator path: one JSON object is appended raw, and other text is
        // escaped and quoted, so a"b becomes "a\"b".
        if (isJsonString(trimmedMsg)) {
        	message.append(trimmedMsg);
        } else {
        	String escapedString = escape(trimmedMsg);
            message.append("\"").append(escapedString).append("\"");
        }

        message.append("}");
        
        return message.toString();
    }

    
    /*
     * Predicate to determine if a given string is a non-empty JSON object, and nothing more
     */
	static boolean isJsonString(String s) {
		// The cheap checks run first, and the full parse only happens for text that starts with
		// '{' and whose second character is not '}'. So "{}" and "[1,2]" return false without
		// parsing, while {"a":1} x reaches the parse and fails there.
		return ((s != null) 
        	  && (s.startsWith("{")
        	  && (s.length() > 1)
        	  && (s.charAt(1) != '}'))
        	  && parsesAsOneValue(s));
	}
	
	/**
	 * Reads the first JSON value and then requires the end of input, so {"a":1}{"b":2} gives
	 * false. Malformed text throws IOException, which also gives false.
	 */
	private static boolean parsesAsOneValue(String s) {
		try {
			JsonParser parser = JSON_FACTORY.createJsonParser(s);
			return parser.readValueAsTree() != null && parser.nextToken() == null;
		} catch (IOException e) {
			return false;
		}
	}
	
	/*
	 * The date formatter is shared by every thread that logs through this logger
	 */
	private String formatDate(Date timestamp) {
		// SimpleDateFormat keeps working state in its calendar, so concurrent format calls on one
		// instance can corrupt output; the lock on the instance makes them take turns.
		synchronized (dateFormat) {
			return dateFormat.format(timestamp);
		}
	}
	
	/*
	 * Helper method to retrieve stacktrace from Throwable and include it separate 
	 * of msg or within msg based on preconditions
	 */
	private String appendStackTraceToMessage(String msg, Throwable t) {
		StringWriter swtrace = new StringWriter();

		if(t != null) {
			// A null throwable leaves swtrace empty, so only the label or an empty field is added.
			t.printStackTrace(new PrintWriter(swtrace));
		}
			
		//Only add stacktrace as a JSON field if msg is a valid JSON string. Otherwise,
		//add stacktrace to message in a human readable format.
		JsonNode jsonNode = null;
		// For a JSON-object message the trace becomes a "stackTrace" field, so {"a":1} turns into
		// {"a":1,"stackTrace":"..."}. The result still passes isJsonString and is nested by the
		// caller, and an existing stackTrace key is replaced.
		if (isJsonString(msg)) {
            try {
                jsonNode = jsonMapper.readTree(msg);
			} catch (IOException e) {
				jsonNode = null;
				e.printStackTrace();
			}
		}
		
		if(jsonNode != null) {
			// isJsonString only accepts text that starts with '{', so the parsed tree here is an
			// object node.
			ObjectNode objNode = (ObjectNode) jsonNode;
			objNode.put(STACK_TRACE_FIELDNAME, swtrace.toString());
			return jsonNode.toString();
		}
		
		StringBuilder sbmsg = new StringBuilder();
		// Plain messages get the trace after a newline and label, and the caller then escapes the
		// result as ordinary text.
		sbmsg.append(msg).append("\nStack Trace: ").append(swtrace);
		return sbmsg.toString();
	}
    
    /**
     * null gives the JSON literal null, and a JsonEncodable supplies its own text. Anything else
     * goes through the mapper, and if serialization throws, the escaped toString text is returned
     * instead.
     */
    @Override
    public String encodeObject(Object obj) {
        String result;
        if (obj == null) {
            result = "null";
        }
        else if (obj instanceof JsonEncodable) {
            JsonEncodable encodable = (JsonEncodable) obj;
            result = encodable.toJson();
        }
        else {
            try {
                result = jsonMapper.writeValueAsString(obj);
            } catch (Exception e) {
                result = escape(obj.toString());
            }
        }
        return result;
    }
    
    /**
     * @param nvPairs - params to be routed thru Map<String,String>
     * @return deterministic, escaped String
     */
    @Override
    public String encodeNameValuePairs(String... nvPairs) {
        //sorted map gives us deterministic ordering
        Map<String, String> nvMap = new ConcurrentSkipListMap<String, String>();
        // Stays empty if anything below throws; a null nvPairs array ends here too.
        String encodedMap = "";
        try {
            // Walks the arguments in pairs, so ("b","2","a","1") yields {"a":"1","b":"2"}, because
            // the skip-list map keeps its keys sorted.
            for (int i = 0; i < nvPairs.length; i = i + 2) {
                try {
                    // The skip-list map rejects null keys and values. A null value lands in the
                    // catch and is stored as "", while a null name fails there too and the outer
                    // catch returns "".
                    nvMap.put(nvPairs[i], nvPairs[i+1]);
                } catch (Exception e) {
                    // odd number of arguments -> last name gets an empty value
                    nvMap.put(nvPairs[i], "");
                }
            }
            // Serialized through encodeObject's mapper path, since a JDK map is not a
            // JsonEncodable.
            encodedMap = this.encodeObject(nvMap);
        } catch (Exception e) {
            // ignored, an empty string is returned
        }
        return encodedMap;
    }
    
    @Override
    public String structuredMessage(String msg) {
    	// A null level is written as "" in the level field. These public builders do not check
    	// isLevelEnabled.
    	return structuredMessage(this.destCategories, this.originCategory, null, new Date(), msg, null);
    }

    @Override
    public String structuredMessage(String msg, Throwable t) {
        return structuredMessage(this.destCategories, this.originCategory, null, new Date(), msg, t);
    }
    
    /**
     * A null timestamp is replaced by the current time inside the builder.
     */
    @Override
    public String structuredMessage(Level level, Date timestamp, String msg, Throwable t) {
        return structuredMessage(this.destCategories, this.originCategory, level, timestamp, msg, t);
    }

    /**
     * Override point used by both builders for the dests list; by default it delegates to the set
     * itself.
     */
    protected DestinationCategorySet enabledSubset(DestinationCategorySet destSet) {
    	return destSet.enabledSubset();
    }

    /**
     * Three things must hold at once: the wrapper enables the level, the origin is enabled, and at
     * least one destination is enabled. Each is*Enabled method applies this same test for its own
     * level.
     */
    @Override
    public boolean isLevelEnabled(Level level) {
    	return wrapper.isLevelEnabled(level) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }

    /**
     * The marker is passed only to the wrapper; the origin and destination checks do not depend on
     * it.
     */
    @Override
    public boolean isLevelEnabled(Level level, Marker marker) {
    	return wrapper.isLevelEnabled(level, marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isDebugEnabled() {
    	return wrapper.isDebugEnabled() && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isDebugEnabled(Marker marker) {
    	return wrapper.isDebugEnabled(marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isErrorEnabled() {
    	return wrapper.isErrorEnabled() && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isErrorEnabled(Marker marker) {
    	return wrapper.isErrorEnabled(marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isInfoEnabled() {
    	return wrapper.isInfoEnabled() && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isInfoEnabled(Marker marker) {
    	return wrapper.isInfoEnabled(marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isTraceEnabled() {
    	return wrapper.isTraceEnabled() && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isTraceEnabled(Marker marker) {
    	return wrapper.isTraceEnabled(marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isWarnEnabled() {
    	return wrapper.isWarnEnabled() && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    @Override
    public boolean isWarnEnabled(Marker marker) {
    	return wrapper.isWarnEnabled(marker) && this.originCategory.isEnabled() && this.destCategories.areAnyEnabled();
    }
    
    /**
     * The check runs before the envelope is built, so disabled calls do no JSON work.
     */
    @Override
    public void log(Level level, String msg) {
        if (isLevelEnabled(level))
            wrapper.log(level, structuredMessage(this.destCategories, this.originCategory, level, new Date(), msg, null));
    }
    
    /**
     * The format string itself becomes msg, so its {} placeholders stay in the built text; a bare
     * "{}" is not taken as JSON because its second character is '}'. The argument is escaped by
     * jsonArg and passed after the text.
     */
    @Override
    public void log(Level level, String format, Object arg) {
        if (isLevelEnabled(level))
            wrapper.log(level, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void log(Level level, String format, Object arg1, Object arg2) {
        if (isLevelEnabled(level))
            wrapper.log(level, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    /**
     * The varargs are escaped in a copy of the array, and a null array passes through as null.
     */
    @Override
    public void log(Level level, String format, Object... argArray) {
        if (isLevelEnabled(level))
            wrapper.log(level, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArgs(argArray));
    }
    
    /**
     * The throwable is turned into message text, so the wrapper receives no throwable argument.
     */
    @Override
    public void log(Level level, String msg, Throwable t) {
        if (isLevelEnabled(level))
            wrapper.log(level, structuredMessage(this.destCategories, this.originCategory, level, new Date(), msg, t));
    }
    
    @Override
    public void log(Level level, Marker marker, String msg) {
        if (isLevelEnabled(level, marker))
            wrapper.log(level, marker, structuredMessage(this.destCategories, this.originCategory, level, new Date(), msg, null));
    }
    
    @Override
    public void log(Level level, Marker marker, String format, Object arg) {
        if (isLevelEnabled(level, marker))
            wrapper.log(level, marker, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void log(Level level, Marker marker, String format, Object arg1, Object arg2) {
        if (isLevelEnabled(level, marker))
            wrapper.log(level, marker, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    @Override
    public void log(Level level, Marker marker, String format, Object... argArray) {
        if (isLevelEnabled(level, marker))
            wrapper.log(level, marker, structuredMessage(this.destCategories, this.originCategory, level, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void log(Level level, Marker marker, String msg, Throwable t) {
        if (isLevelEnabled(level, marker))
            wrapper.log(level, marker, structuredMessage(this.destCategories, this.originCategory, level, new Date(), msg, t));
    }
    
    /**
     * Each level-named method repeats the log pattern with a fixed level written into the level
     * field, here DEBUG.
     */
    @Override
    public void debug(String msg) {
        if (isDebugEnabled())
            wrapper.debug(structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), msg, null));
    }
    
    @Override
    public void debug(String format, Object arg) {
        if (isDebugEnabled())
            wrapper.debug(structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void debug(String format, Object... argArray) {
        if (isDebugEnabled())
            wrapper.debug(structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void debug(String msg, Throwable t) {
        if (isDebugEnabled())
            wrapper.debug(structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), msg, t));
    }
    
    @Override
    public void debug(Marker marker, String msg) {
        if (isDebugEnabled(marker))
            wrapper.debug(marker, structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), msg, null));
    }
    
    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled())
            wrapper.debug(structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    @Override
    public void debug(Marker marker, String format, Object arg) {
        if (isDebugEnabled(marker))
            wrapper.debug(marker, structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void debug(Marker marker, String format, Object... argArray) {
        if (isDebugEnabled(marker))
            wrapper.debug(marker, structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        if (isDebugEnabled(marker))
            wrapper.debug(marker, structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), msg, t));
    }
    
    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        if (isDebugEnabled(marker))
            wrapper.debug(marker, structuredMessage(this.destCategories, this.originCategory, Level.DEBUG, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    /**
     * ERROR methods follow the same pattern, with the ERROR check and level.
     */
    @Override
    public void error(String msg) {
        if (isErrorEnabled())
            wrapper.error(structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), msg, null));
    }
    
    @Override
    public void error(String format, Object arg) {
        if (isErrorEnabled())
            wrapper.error(structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void error(String format, Object... argArray) {
        if (isErrorEnabled())
            wrapper.error(structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArgs(argArray));
    }
    
    /**
     * As in the other throwable forms, the trace ends up inside "msg" rather than being passed to
     * the wrapper.
     */
    @Override
    public void error(String msg, Throwable t) {
        if (isErrorEnabled())
            wrapper.error(structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), msg, t));
    }
    
    @Override
    public void error(Marker marker, String msg) {
        if (isErrorEnabled(marker))
            wrapper.error(marker, structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), msg, null));
    }
    
    @Override
    public void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled())
            wrapper.error(structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    @Override
    public void error(Marker marker, String format, Object arg) {
        if (isErrorEnabled(marker))
            wrapper.error(marker, structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void error(Marker marker, String format, Object... argArray) {
        if (isErrorEnabled(marker))
            wrapper.error(marker, structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void error(Marker marker, String msg, Throwable t) {
        if (isErrorEnabled(marker))
            wrapper.error(marker, structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), msg, t));
    }
    
    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        if (isErrorEnabled(marker))
            wrapper.error(marker, structuredMessage(this.destCategories, this.originCategory, Level.ERROR, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    /**
     * Reports the name of the wrapped logger, not the captains logger.
     */
    public String getName() {
        return wrapper.getName();
    }
    
    /**
     * INFO methods follow the same pattern, with the INFO check and level.
     */
    @Override
    public void info(String msg) {
        if (isInfoEnabled())
            wrapper.info(structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), msg, null));
    }
    
    @Override
    public void info(String format, Object arg) {
        if (isInfoEnabled())
            wrapper.info(structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void info(String format, Object... argArray) {
        if (isInfoEnabled())
            wrapper.info(structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void info(String msg, Throwable t) {
        if (isInfoEnabled())
            wrapper.info(structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), msg, t));
    }
    
    @Override
    public void info(Marker marker, String msg) {
        if (isInfoEnabled(marker))
            wrapper.info(marker, structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), msg, null));
    }
    
    /**
     * Each of the two arguments is escaped separately before it is handed on.
     */
    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled())
            wrapper.info(structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    @Override
    public void info(Marker marker, String format, Object arg) {
        if (isInfoEnabled(marker))
            wrapper.info(marker, structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void info(Marker marker, String format, Object... argArray) {
        if (isInfoEnabled(marker))
            wrapper.info(marker, structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void info(Marker marker, String msg, Throwable t) {
        if (isInfoEnabled(marker))
            wrapper.info(marker, structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), msg, t));
    }
    
    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        if (isInfoEnabled(marker))
            wrapper.info(marker, structuredMessage(this.destCategories, this.originCategory, Level.INFO, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    /**
     * TRACE methods follow the same pattern, with the TRACE check and level.
     */
    @Override
    public void trace(String msg) {
        if (isTraceEnabled())
            wrapper.trace(structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), msg, null));
    }
    
    @Override
    public void trace(String format, Object arg) {
        if (isTraceEnabled())
            wrapper.trace(structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void trace(String format, Object... argArray) {
        if (isTraceEnabled())
            wrapper.trace(structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void trace(String msg, Throwable t) {
        if (isTraceEnabled())
            wrapper.trace(structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), msg, t));
    }
    
    @Override
    public void trace(Marker marker, String msg) {
        if (isTraceEnabled(marker))
            wrapper.trace(marker, structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), msg, null));
    }
    
    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (isTraceEnabled())
            wrapper.trace(structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }
    
    @Override
    public void trace(Marker marker, String format, Object arg) {
        if (isTraceEnabled(marker))
            wrapper.trace(marker, structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArg(arg));
    }
    
    @Override
    public void trace(Marker marker, String format, Object... argArray) {
        if (isTraceEnabled(marker))
            wrapper.trace(marker, structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArgs(argArray));
    }
    
    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        if (isTraceEnabled(marker))
            wrapper.trace(marker, structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), msg, t));
    }
    
    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        if (isTraceEnabled(marker))
            wrapper.trace(marker, structuredMessage(this.destCategories, this.originCategory, Level.TRACE, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }

    /**
     * WARN methods follow the same pattern, with the WARN check and level.
     */
    @Override
    public void warn(String msg) {
        if (isWarnEnabled())
            wrapper.warn(structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), msg, null));
    }

    @Override
    public void warn(String format, Object arg) {
        if (isWarnEnabled())
            wrapper.warn(structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArg(arg));
    }

    @Override
    public void warn(String format, Object... argArray) {
        if (isWarnEnabled())
            wrapper.warn(structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArgs(argArray));
    }

    @Override
    public void warn(String msg, Throwable t) {
        if (isWarnEnabled())
            wrapper.warn(structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), msg, t));
    }

    @Override
    public void warn(Marker marker, String msg) {
        if (isWarnEnabled(marker))
            wrapper.warn(marker, structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), msg, null));
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (isWarnEnabled())
            wrapper.warn(structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        if (isWarnEnabled(marker))
            wrapper.warn(marker, structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArg(arg));
    }

    @Override
    public void warn(Marker marker, String format, Object... argArray) {
        if (isWarnEnabled(marker))
            wrapper.warn(marker, structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArgs(argArray));
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        if (isWarnEnabled(marker))
            wrapper.warn(marker, structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), msg, t));
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        if (isWarnEnabled(marker))
            wrapper.warn(marker, structuredMessage(this.destCategories, this.originCategory, Level.WARN, new Date(), format, null), jsonArg(arg1), jsonArg(arg2));
    }

    /**
     * Loads the class named in a stack frame with Class.forName, which also initializes it, and
     * reports whether it is StructuredLogger or a subclass. A frame from a subclass gives true,
     * and a name the class loader cannot find gives false.
     */
    public static boolean isCaller(StackTraceElement stackElement) {
    	Class<?> callingClass = null;
    	try {
    		callingClass = Class.forName (stackElement.getClassName());
    	}
    	catch (ClassNotFoundException ex) {
    		return false;
    	}
    	
    	return (callingClass != null) && StructuredLogger.class.isAssignableFrom(callingClass);
    }
    
    
    /*
     * Format arguments are substituted into the already built JSON message, so each is
     * escaped as the framework would render it; a throwable is handed on as it is.
     */
    private static Object jsonArg(Object arg) {
        // MessageFormatter renders the argument as SLF4J would for a lone {}, with null as "null"
        // and arrays by content. escape then makes it fit inside a JSON string, so a"b becomes
        // a\"b.
        return (arg instanceof Throwable) ? arg : escape(MessageFormatter.format("{}", arg).getMessage());
    }

    private static Object[] jsonArgs(Object[] argArray) {
        // Cloning leaves the caller's array untouched.
        Object[] escaped = (argArray != null) ? argArray.clone() : null;
        for (int i = 0; escaped != null && i < escaped.length; i++) {
            escaped[i] = jsonArg(escaped[i]);
        }
        return escaped;
    }
    
    /**
     * Escapes a string for use inside a JSON string literal.
     * 
     * @param s
     *            - String to escape
     * @return escaped String
     */
    private static String escape(String s) {
        // Both null and "" give "".
        int len = (s != null) ? s.length() : 0;
        if (len == 0) {
            return "";
        }
        // pessimistically allocate the size of the unescaped string
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
            // Quote, backslash and slash get a backslash, so / becomes \/, which JSON allows.
            case '/':
                sb.append('\\');
                sb.append(c);
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                if (c < ' ') {
                    String hexVal = "000" + Integer.toHexString(c);
                    sb.append("\\u"
                            + hexVal.substring(hexVal.length() - 4));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
	
	private static DateFormat getUTCFormat(final String pattern)
    {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        // GMT carries no offset, so the formatted dates match UTC.
        dateFormat.setTimeZone( TimeZone.getTimeZone("GMT") );
        return dateFormat;
    }
}
