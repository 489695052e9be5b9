/*
 * Checked exception, carrying only a message, declared by every captainsLog method of
 * IStructuredLogger.
 */
package org.zaldatix.sequoia.structuredlogging;

public class InvalidCaptainsArg extends Exception {
    public InvalidCaptainsArg(String message) {
        super(message);
    }
}
