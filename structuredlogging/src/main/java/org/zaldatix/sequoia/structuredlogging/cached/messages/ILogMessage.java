/*
 * Declares a fluent log entry: setters return a message for chaining, and getters expose level,
 * text, exception, id, source, named items, event type and additional properties. setId and
 * setSourceObject return the concrete LogMessage, so chains built from them can continue without a
 * cast.
 */
package org.zaldatix.sequoia.structuredlogging.cached.messages;

import java.util.Map;

public interface ILogMessage {

    LogLevelCode getLevel();

    ILogMessage setLevel(LogLevelCode level);

    Exception getException();

    ILogMessage setException(Exception exception);

    String getMessage();

    ILogMessage setMessage(String message);

    String getId();

    LogMessage setId(String id);

    Object getSourceObject();

    LogMessage setSourceObject(Object sourceObject);

    String getSourceClassName();

    ILogMessage setSourceClassName(String sourceClassName);

    ILogMessage addItem(String name, Object item);

    ILogMessage addItem(Object item);

    Map<String, Object> getItems();

    ILogMessage setItems(Map<String, Object> items);

    Object getItemOfClassType(String className);

    String getEventtype();

    ILogMessage setEventtype(String eventtype);

    Object getAdditionalProperties();

    ILogMessage setAdditionalProperties(Object additionalProperties);
}
