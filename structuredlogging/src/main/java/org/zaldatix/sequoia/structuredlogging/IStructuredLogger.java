/*
 * SLF4J Logger extended with level-parameterised logging, a family of captainsLog calls that
 * return a Jackson ObjectNode, and helpers that encode objects and name-value pairs into message
 * text. Each captainsLog overload takes its context either from an HTTP servlet request or from an
 * argument string, optionally with a level and one extra argument. All of them declare
 * InvalidCaptainsArg.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.Marker;

public interface IStructuredLogger extends Logger {
    ObjectNode captainsLog(HttpServletRequest request, String jsonObjectData) throws InvalidCaptainsArg;
    ObjectNode captainsLog(HttpServletRequest request, String jsonObjectData, Object arg) throws InvalidCaptainsArg;
    ObjectNode captainsLog(Level level, HttpServletRequest request, String jsonObjectData) throws InvalidCaptainsArg;
    ObjectNode captainsLog(Level level, HttpServletRequest request, String jsonObjectData, Object arg) throws InvalidCaptainsArg;
    ObjectNode captainsLog(String captainsLogArgs, String jsonObjectData) throws InvalidCaptainsArg;
    ObjectNode captainsLog(String captainsLogArgs, String jsonObjectData, Object arg) throws InvalidCaptainsArg;
    ObjectNode captainsLog(Level level, String captainsLogArgs, String jsonObjectData) throws InvalidCaptainsArg;
    ObjectNode captainsLog(Level level, String captainsLogArgs, String jsonObjectData, Object arg) throws InvalidCaptainsArg;
    
    /**
     * These mirror SLF4J's per-level methods with the level passed in. AuditLogger's level-less
     * overrides call superclass methods of these same shapes.
     */
    void log(Level level, String msg);
    void log(Level level, String format, Object arg);
    void log(Level level, String format, Object arg1, Object arg2);
    /**
     * With exactly two format arguments, Java picks the fixed two-argument overload over this
     * varargs one.
     */
    void log(Level level, String format, Object... arguments);
    void log(Level level, String msg, Throwable t);
	void log(Level level, Marker marker, String msg);
	void log(Level level, Marker marker, String format, Object arg);
	void log(Level level, Marker marker, String format, Object arg1, Object arg2);
	void log(Level level, Marker marker, String format, Object... arguments);
	void log(Level level, Marker marker, String msg, Throwable t);
        
    boolean isLevelEnabled(Level level);
    boolean isLevelEnabled(Level level, Marker marker);
    
    String encodeObject(Object instance);
    String encodeNameValuePairs(String... nameValuePairs);
    String structuredMessage(String msg);
    String structuredMessage(String msg, Throwable t);
    String structuredMessage(Level level, Date timeStamp, String msg, Throwable t);
    
    String getHostname();
    void setHostname(String hostname);
}
