/*
 * Builds captain's log entries as LogMessage subtypes marked with ICaptainsLogMessage, so
 * CachedLogger's captain's overload handles them. One factory sets source, level, id, event type
 * and additional properties in a single chain; the info variants fix the level at INFO, and the
 * shorter one leaves additional properties null.
 */
package org.zaldatix.sequoia.structuredlogging.cached.messages;

/**
 * A log message carrying the id, event type and additional properties of a captain's log.
 */
public class CaptainsLogMessage extends LogMessage implements ICaptainsLogMessage {



    public static CaptainsLogMessage create() {
        return new CaptainsLogMessage();
    }

    public static CaptainsLogMessage create(Object sourceObject, LogLevelCode logLevel,
                                            String uniqueId, String eventType, Object additionalProperties) {
        CaptainsLogMessage message = new CaptainsLogMessage();
        // The cast is needed because the chain ends on a setter that returns ILogMessage; the
        // object is the new CaptainsLogMessage.
        return (CaptainsLogMessage)message.setSourceObject(sourceObject).setLevel(logLevel).setId(uniqueId).setEventtype(eventType).setAdditionalProperties(additionalProperties);

    }

    public static CaptainsLogMessage info(Object sourceObject, String uniqueId, String eventType) {
        return create(sourceObject, LogLevelCode.INFO, uniqueId, eventType, null);
    }

    public static CaptainsLogMessage info(Object sourceObject, String uniqueId, String eventType, Object additionalProperties) {
        return create(sourceObject, LogLevelCode.INFO, uniqueId, eventType, additionalProperties);
    }


}
