package org.zaldatix.sequoia.structuredlogging.cached;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayDeque;
import java.util.Queue;

import org.zaldatix.sequoia.structuredlogging.InvalidCaptainsArg;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ICaptainsLogMessage;
import org.zaldatix.sequoia.structuredlogging.cached.messages.ILogMessage;

/**
 * This is a cached logger which saves all of the messages which are sent to it, this allows tests to assert against
 * these messages being logged. It also is a valid CachedLogger to swap out the implementation of the CachedLogger used
 * in tests.
 */
public class CachedLoggerRecorder extends CachedLogger {

    /**
     * Empty means log normally. Any other text makes log(ICaptainsLogMessage) throw instead.
     */
    protected String throwInvalidCaptainsArgException = "";

    public String throwInvalidCaptainsArgException() {
        return throwInvalidCaptainsArgException;
    }
    /**
     * @param throwInvalidCaptainsArgException when not empty, log(ICaptainsLogMessage) throws an
     *                                         InvalidCaptainsArgComparable with this text instead of logging.
     */
    public CachedLoggerRecorder setThrowInvalidCaptainsArgException(String throwInvalidCaptainsArgException) {
        this.throwInvalidCaptainsArgException = throwInvalidCaptainsArgException;
        return this;
    }


    /**
     * Both queues hold entries oldest first and are not synchronized. ArrayDeque rejects null,
     * hence the null checks before adding.
     */
    Queue<ILogMessage> queue = new ArrayDeque<>();
    Queue<JsonNode> queueCaptainsLog = new ArrayDeque<>();

    public static CachedLoggerRecorder create() {
        return new CachedLoggerRecorder();
    }

    /**
     * Logs for real first. A null message is logged by the parent as a replacement error but is
     * not recorded here.
     */
    public void log(ILogMessage message) {
        super.log(message);
        if (message != null) {
            queue.add(message);
        }
    }

    public JsonNode log(ICaptainsLogMessage message) throws InvalidCaptainsArg {
        JsonNode result;
        // Checked before anything is written, so a forced failure neither logs nor records. The
        // comparable exception lets a test assertEquals against the one it expects.
        if (!"".equals(throwInvalidCaptainsArgException)) {
            throw new InvalidCaptainsArgComparable(throwInvalidCaptainsArgException);
        }
        result = super.log(message);
        // A null result is not recorded. It comes from a null message or a failed conversion.
        if (result != null) {
            queueCaptainsLog.add(result);
        }
        return result;
    }


    /**
     * Gets the next message that was logged.
     *
     * @return the oldest message in the queue that was queued up with CachedLoggerRecorder.log().
     */
    public ILogMessage getNextMessage() {
        // Consumes the oldest message. Throws NoSuchElementException when none are left, so check
        // hasLogs first.
        return queue.remove();
    }

    /**
     * Checks is a message was logged in to the recorder
     *
     * @param message the message to look for among the messages logged with log(ILogMessage).
     * @return true if the message was found.
     */
    public boolean containsMessage(Object message) {
        // Uses equals. For LogMessage that compares every field, including the source object and
        // the exception.
        return queue.contains(message);
    }

    /**
     * Do a quick check to see if any messages have a specific message. Great for quick checks and grep.
     *
     * @param likeMessage case sensitive value to find in any logged message.
     * @return true if a message's get message method returns a string which contains likeMessage.
     */
    public boolean containsMessageLike(String likeMessage) {
        for (ILogMessage message : queue) {
           if (message.getMessage().contains(likeMessage))
               return true;
        }
        return false;
    }

    /**
     * check to see if a specific captain's log result was recorded by log(ICaptainsLogMessage)
     * @param message the json result of a captain's log.
     * @return true if message was logged
     */
    public boolean containsCaptainsMessage(Object message) {
        return queueCaptainsLog.contains(message);
    }

    /**
     *
     * @param likeMessage case sensitive string to look for in all logs.
     * @return the first captains log json which contains likeMessage.
     */
    public JsonNode containCaptainssMessageLike(String likeMessage) {
        for (JsonNode node : queueCaptainsLog) {
            // Searches the serialized JSON text, so likeMessage can match keys as well as values,
            // with quotes as JSON writes them.
            String info = node.toString();
            if (info.contains(likeMessage))
                return node;
        }
        return null;
    }

    /**
     * @return true if one or more messages were logged.
     * if true then next messages can be retrieved by calling getNextMessage
     */
    public boolean hasLogs() {
        return 0 < queue.size();
    }

    public boolean hasCaptainsLogs() {
        return 0 < queueCaptainsLog.size();
    }
    /**
     * @return true if no messages were logged.
     */
    public boolean hasNoLogs() {
        return 0 == queue.size();
    }

    public boolean hasNoCaptainsLogs() {
        return 0 == queueCaptainsLog.size();
    }

    /**
     * Clears captain's logs collected.
     */
    public void clearCaptainsLogs() {
        // Leaves the plain message queue untouched. clearLog likewise leaves this one.
        queueCaptainsLog.clear();
    }
    public void clearLog() {
        queue.clear();
    }

}
