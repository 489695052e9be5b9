/*
 * Declares a logger that logs plain messages, logs captain's log messages while returning the
 * result as JSON or throwing InvalidCaptainsArg, and supplies a structured logger per class.
 */
package org.zaldatix.sequoia.structuredlogging.cached;

import com.fasterxml.jackson.databind.JsonNode;

import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.InvalidCaptainsArg;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ICaptainsLogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ILogMessage;

public interface ICachedLogger {

    void log(ILogMessage message);
    JsonNode log(ICaptainsLogMessage message)throws InvalidCaptainsArg;
    IStructuredLogger getLoggerForClass(Class theClass);
}
