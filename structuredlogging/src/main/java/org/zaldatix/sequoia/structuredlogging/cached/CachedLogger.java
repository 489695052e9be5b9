/*
 * Routes log messages to structured loggers, one per source class, cached by class name in a map
 * that all instances share. A plain message is serialized to JSON with Jackson and sent, with its
 * level and exception, to the logger for its source object's class. A captain's log message is
 * instead split into id, event type and additional properties and passed to captainsLog, whose
 * codehaus ObjectNode result is turned into a fasterxml JsonNode. Problems along the way are
 * themselves logged as error messages, such as a missing source object, a failed serialization or
 * a rejected captain's argument.
 */
package org.zaldatix.sequoia.structuredlogging.cached;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.InvalidCaptainsArg;
import org.zaldatix.sequoia.structuredlogging.Level;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ICaptainsLogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ILogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.LogMessage;

// Allows logging of both the logMessage interface of this library
// or the Log interface in Captains Log.
public class CachedLogger implements ICachedLogger {

    protected ObjectMapper om = new ObjectMapper();

    /**
     * Static, so every CachedLogger and subclass instance reads and fills the same cache; keys are
     * fully qualified class names.
     */
    protected static final Map<String, IStructuredLogger> loggers = new HashMap<>();

    public static CachedLogger create() {
        return new CachedLogger();
    }

    @Override
    public IStructuredLogger getLoggerForClass(Class classToLog) {
        // HashMap is not thread-safe, so lookup and insert share one lock on the map; concurrent
        // first calls for the same class then create one factory logger, not two.
        synchronized (loggers) {
            IStructuredLogger result = loggers.get(classToLog.getName());
            if (null != result) {
                return result;
            }
            result = StructuredLoggerFactory.getLogger(classToLog.getName());
            loggers.put(classToLog.getName(), result);

            return result;
        }
    }

    protected String getMessageAsJson(ILogMessage message) {
        try {
            return om.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            String errorMessage = "Unable to convert object of type " + message.getClass().getName() + " into json. Reason: " + e.getMessage();
            // Reported under the logger for this object's runtime class, not the message's source
            // class.
            IStructuredLogger logger = getLoggerForClass(getClass());
            logger.error(errorMessage, e);

            // The error text stands in for the JSON, so the caller still has a string to log.
            return errorMessage;
        }
    }

    protected Class getSourceObjectClass(ILogMessage message) {
        // A null message or source object is reported, then this logger's own class is used so the
        // message is still routed somewhere.
        if (null == message || null == message.getSourceObject()) {
            getLoggerForClass(getClass()).log(Level.ERROR,
                    getMessageAsJson(LogMessage.error(this, "Source object of log message was not set")));
            return getClass();
        } else {
            return message.getSourceObject().getClass();
        }
    }

    @Override
    public void log(ILogMessage message) {
        // Replaced rather than dropped, so a null call still leaves an error entry under this
        // logger's class.
        if (null == message) {
            message = LogMessage.error(this, "CachedLogger.log(ILogMessage message) called with null message.");
        }

        // The message's LogLevelCode is mapped to Level by constant name, so the level must be
        // non-null and both enums must share the name.
        getLoggerForClass(getSourceObjectClass(message)).log(
                Level.valueOf(message.getLevel().name()),
                getMessageAsJson(message),
                message.getException());

    }


    protected JsonNode codehausToJackson(org.codehaus.jackson.node.ObjectNode resultCodeHaus) {

        String jsonSent = null;
        try {
            // Converts between the two Jackson families by writing the codehaus node out as text
            // and parsing it again with fasterxml.
            jsonSent = new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(resultCodeHaus);
        } catch (IOException e) {
            log(LogMessage.error(this, "Unable to convert ObjectNode to json using codehaus.", e));
            // A failed write returns null at once; a failed parse also ends in null, because root
            // stays unset.
            return null;
        }

        JsonNode root = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            root = mapper.readTree(jsonSent);
        } catch (IOException e) {
            log(LogMessage.error(this, "Unable to convert json to fasterxml JsonNode.", e));
        }
        return root;
    }

    @Override
    public JsonNode log(ICaptainsLogMessage message) throws InvalidCaptainsArg {
        if (null == message) {
            // Null input is logged and answered with null instead of an exception.
            log(LogMessage.error(this, "CachedLogger.log(ICaptainsLogMessage message) called with null message."));
            return null;
        }

        try {
            org.codehaus.jackson.node.ObjectNode resultCodeHaus = getLoggerForClass(getSourceObjectClass(message)).captainsLog(
                    Level.valueOf(message.getLevel().name()),
                    message.getId(),
                    message.getEventtype(),
                    message.getAdditionalProperties());
            return codehausToJackson(resultCodeHaus);
        } catch (InvalidCaptainsArg invalidCaptainsArg) {
            // The rejected argument and the offending message are attached as items, then the same
            // exception is rethrown so the caller still sees the failure.
            log(LogMessage.error(this, "WARNING!: A captains log failed to log due to invalid captains argument.").addItem(invalidCaptainsArg).addItem(message));
            throw invalidCaptainsArg;
        }
    }

}
