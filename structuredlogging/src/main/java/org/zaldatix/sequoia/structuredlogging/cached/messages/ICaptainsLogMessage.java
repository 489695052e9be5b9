/*
 * Marker subtype of ILogMessage that selects the captain's log overload.
 */
package org.zaldatix.sequoia.structuredlogging.cached.messages;

public interface ICaptainsLogMessage extends ILogMessage {

}
