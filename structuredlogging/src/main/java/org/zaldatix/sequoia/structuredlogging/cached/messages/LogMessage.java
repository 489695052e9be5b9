/*
 * Holds one log entry as a mutable bean whose setters return the entry itself, so the static info,
 * warn and error factories build it by chaining. Jackson leaves null fields out, skips the source
 * object and writes the source class name derived from it. Named items carry extra objects, and
 * getItemOfClassType finds one by the name of its class or of any supertype. equals and hashCode
 * cover every field, including the source object and items.
 */
package org.zaldatix.sequoia.structuredlogging.cached.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogMessage implements ILogMessage {

    protected String message;
    /**
     * Defaults to INFO, so a message from create() with no setLevel call logs at INFO.
     */
    protected LogLevelCode level = LogLevelCode.INFO;
    protected Exception exception;
    protected String id;
    protected Object sourceObject;
    protected String sourceClassName;
    protected String eventtype;
    protected Object additionalProperties;

    /**
     * Stays null until the first non-null addItem, so getItems can return null and the field is
     * then absent from JSON.
     */
    protected Map<String, Object> items;

    public static LogMessage create() {
        return new LogMessage();
    }

    public static LogMessage info(Object sourceObject, String message, String id) {
        // The cast is needed because setLevel returns ILogMessage; the object is still the new
        // LogMessage.
        return (LogMessage) create()
                .setSourceObject(sourceObject)
                .setMessage(message)
                .setId(id)
                .setLevel(LogLevelCode.INFO);
    }

    public static LogMessage info(Object sourceObject, String message) {
        // The empty id, unlike null, is kept by NON_NULL and appears in JSON as an empty string.
        return info(sourceObject, message, "");
    }

    public static LogMessage warn(Object sourceObject, String message, String id) {
        return (LogMessage) create()
                .setSourceObject(sourceObject)
                .setMessage(message)
                .setId(id)
                .setLevel(LogLevelCode.WARN);
    }

    public static LogMessage warn(Object sourceObject, String message) {
        return warn(sourceObject, message, "");
    }

    public static LogMessage error(Object sourceObject, String message, Exception e, String id) {
        return (LogMessage) create()
                .setSourceObject(sourceObject)
                .setMessage(message)
                .setId(id)
                .setException(e)
                .setLevel(LogLevelCode.ERROR);

    }

    public static LogMessage error(Object sourceObject, String message, Exception e) {
        return error(sourceObject, message, e, "");
    }

    public static LogMessage error(Object sourceObject, String message) {
        // With no exception, the exception field is null and left out of the JSON.
        return error(sourceObject, message, null, "");
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ILogMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public LogLevelCode getLevel() {
        return level;
    }

    @Override
    public ILogMessage setLevel(LogLevelCode level) {
        this.level = level;
        return this;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public LogMessage setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LogMessage setId(String id) {
        this.id = id;
        return this;
    }


    @Override
    public String getSourceClassName() {
        return sourceClassName;
    }

    /**
     * A name set here can differ from the source object's class; only setSourceObject updates both
     * together.
     */
    @Override
    public ILogMessage setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
        return this;
    }

    @Override
    public ILogMessage addItem(String name, Object item) {
        // null items are skipped; a taken name gets a numeric suffix starting at 2
        if (null != item) {
            if (null == items)
                items = new HashMap<>();
            // Example: with keys "a" and "a2" present, adding "a" tries "a2", finds it taken and
            // stores the item under "a3".
            int i = 1;
            String nameToAdd = name;
            while (items.containsKey(nameToAdd)) {
                i++;
                nameToAdd = name + i;
            }
            items.put(nameToAdd, item);
        }
        return this;
    }

    @Override
    public ILogMessage addItem(Object item) {
        if (null != item) {
            // Keyed by the fully qualified runtime class name, so two items of the same class end
            // up as that name and the name followed by 2.
            addItem(item.getClass().getName(), item);
        }
        return this;
    }

    @Override
    public Map<String, Object> getItems() {
        return items;
    }

    @Override
    public ILogMessage setItems(Map<String, Object> items) {
        // Stores the given map itself, so later addItem calls write into the caller's map.
        this.items = items;
        return this;
    }

    @Override
    public String getEventtype() {
        return eventtype;
    }

    @Override
    public ILogMessage setEventtype(String eventtype) {
        this.eventtype = eventtype;
        return this;
    }

    @Override
    public Object getAdditionalProperties() {
        return additionalProperties;
    }

    @Override
    public ILogMessage setAdditionalProperties(Object additionalProperties) {
        this.additionalProperties = additionalProperties;
        return this;
    }

    @JsonIgnore
    @Override
    public Object getItemOfClassType(String name) {
        if (null == items)
            return null;
        // Returns the first match in HashMap iteration order, so with several matching items which
        // one comes back is not fixed.
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            Object value = entry.getValue();
            // Items from addItem are never null, because it skips null values.
            Class<?> itemClass = value.getClass();
            if (itemClass.getName().equals(name))
                return value;
            // Guava's rawTypes covers the class, its superclasses and all its interfaces; for
            // example "java.lang.Number" matches an Integer item, and "java.lang.Object" matches
            // any item.
            for (Class eachClass : TypeToken.of(itemClass).getTypes().rawTypes())
                if (eachClass.getName().equals(name))
                    return value;

        }
        return null;
    }


    /**
     * Left out of the JSON; the source's class name is written through sourceClassName.
     */
    @JsonIgnore
    @Override
    public Object getSourceObject() {
        return sourceObject;
    }

    @JsonIgnore
    @Override
    public LogMessage setSourceObject(Object sourceObject) {
        this.sourceObject = sourceObject;
        // make it so it is not possible for them to become out of sync
        sourceClassName = null == sourceObject ? null : sourceObject.getClass().getName();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so a LogMessage never equals a CaptainsLogMessage, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        LogMessage that = (LogMessage) o;

        if (getMessage() != null ? !getMessage().equals(that.getMessage()) : that.getMessage() != null) return false;
        // Enum constants are singletons, so identity comparison is enough.
        if (getLevel() != that.getLevel()) return false;
        if (getException() != null ? !getException().equals(that.getException()) : that.getException() != null)
            return false;
        if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) return false;
        // The source object is compared with its own equals, so its equality rules decide whether
        // two messages match.
        if (getSourceObject() != null ? !getSourceObject().equals(that.getSourceObject()) : that.getSourceObject() != null)
            return false;
        if (getSourceClassName() != null ? !getSourceClassName().equals(that.getSourceClassName()) : that.getSourceClassName() != null)
            return false;
        if (getEventtype() != null ? !getEventtype().equals(that.getEventtype()) : that.getEventtype() != null)
            return false;
        if (getAdditionalProperties() != null ? !getAdditionalProperties().equals(that.getAdditionalProperties()) : that.getAdditionalProperties() != null)
            return false;
        return getItems() != null ? getItems().equals(that.getItems()) : that.getItems() == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, each folded in with factor 31 and null counting as 0, so
        // equal messages hash alike.
        int result = getMessage() != null ? getMessage().hashCode() : 0;
        result = 31 * result + (getLevel() != null ? getLevel().hashCode() : 0);
        result = 31 * result + (getException() != null ? getException().hashCode() : 0);
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + (getSourceObject() != null ? getSourceObject().hashCode() : 0);
        result = 31 * result + (getSourceClassName() != null ? getSourceClassName().hashCode() : 0);
        result = 31 * result + (getEventtype() != null ? getEventtype().hashCode() : 0);
        result = 31 * result + (getAdditionalProperties() != null ? getAdditionalProperties().hashCode() : 0);
        result = 31 * result + (getItems() != null ? getItems().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LogMessage{" +
                "message='" + message + '\'' +
                ", level=" + level +
                ", exception=" + exception +
                ", id='" + id + '\'' +
                ", sourceObject=" + sourceObject +
                ", sourceClassName='" + sourceClassName + '\'' +
                ", eventtype='" + eventtype + '\'' +
                ", additionalProperties=" + additionalProperties +
                ", items=" + items +
                '}';
    }
}
