/*
 * Adapts an SLF4J Logger so callers can log at a level chosen at run time as a Level value, rather
 * than calling trace, debug, info, warn or error directly. Each public log overload first asks
 * isLevelEnabled whether the wrapped logger accepts that level, with the marker when one is given,
 * and returns early if not. When the wrapped logger is a LocationAwareLogger, the message is
 * formatted here. It is then sent through that logger's single log method, with the stored class
 * name and a level from levelToLocationAwareLoggerLevel. Otherwise a matching logAt overload
 * switches on the level's integer and calls the plain Logger method.
 */
package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Logger wrapper that logs at a given {@link Level}, passing its own fully qualified
 * class name to location aware loggers.
 */
@SuppressWarnings("rawtypes")
public class LoggerWrapper extends org.slf4j.ext.LoggerWrapper
{
	/**
	 * Class name passed to every LocationAwareLogger call made by the log overloads below; it is
	 * set once, from the same argument the superclass constructor receives.
	 */
	final String fqcn;
	
	/**
	 * 
	 * @param logger
	 * @param fqcn
	 */
	public LoggerWrapper(Logger logger, String fqcn)
	{
		// The superclass stores the wrapped logger in the inherited logger field and sets
		// instanceofLAL, which every log overload below branches on.
		super(logger, fqcn);
		
		this.fqcn = fqcn;
	}

	/**
	 * @return the instanceofLAL
	 */
	public boolean isInstanceofLAL() 
	{
		// True when the wrapped logger implements LocationAwareLogger, which means the log
		// overloads take the path that passes fqcn rather than the logAt fallbacks.
		return instanceofLAL;
	}

	/**
	 * level must be non-null, since isLevelEnabled calls level.toInt() before anything else. A
	 * plain message goes to the location-aware logger with a null argument array and no throwable.
	 */
	public void log(Level level, String msg)
    {
        // Checking first means a disabled level skips both the formatting and the call into the
        // backend.
        if (!isLevelEnabled(level)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
            // the cast is safe
            ((LocationAwareLogger) logger).log(null, fqcn, levelToLocationAwareLoggerLevel(level), msg, null, null);
        } 
        else 
        {
            // The plain Logger methods take no caller class name, so this path cannot pass fqcn;
            // logAt only picks which severity method to call.
            logAt(level, msg);
        }
    }
	
	public void log(Level level, String format, Object arg) 
    {
        if (!isLevelEnabled(level)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        // MessageFormatter fills the {} placeholders before the call, so the location-aware
	        // logger receives finished text, and any Throwable it picks out of the arguments
	        // becomes the cause. For example, "id={}" with 7 gives "id=7".
	        FormattingTuple ft = MessageFormatter.format(format, arg);
	
	        // the cast is safe
	        ((LocationAwareLogger) logger).log(null, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), new Object[] { arg }, ft.getThrowable());
        } 
        else 
        {
        	logAt(level, format, arg);
        }
    }
	
	public void log(Level level, String format, Object arg1, Object arg2) 
    {
        if (!isLevelEnabled(level)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        // Both arguments are substituted in order, so "{} of {}" with 3 and 10 yields "3 of
	        // 10".
	        FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
	
	        // the cast is safe
	        ((LocationAwareLogger) logger).log(null, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), new Object[] { arg1, arg2 }, ft.getThrowable());
        } 
        else 
        {
        	logAt(level, format, arg1, arg2);
        }
    }
	
	public void log(Level level, String format, Object... argArray) 
    {
        if (!isLevelEnabled(level)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        // arrayFormat handles any number of arguments; the argument array sent on is the one
	        // held in the FormattingTuple, not argArray itself.
	        FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
	
	        // the cast is safe
	        ((LocationAwareLogger) logger).log(null, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), ft.getArgArray(), ft.getThrowable());
        } 
        else 
        {
        	logAt(level, format, argArray);
        }
    }

	/**
	 * t is passed straight through as the cause, and msg is not run through MessageFormatter on
	 * this path.
	 */
	public void log(Level level, String msg, Throwable t) 
    {
        if (!isLevelEnabled(level)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
            ((LocationAwareLogger) logger).log(null, fqcn, levelToLocationAwareLoggerLevel(level), msg, null, t);
        } 
        else 
        {
        	logAt(level, msg, t);
        }
    }

	/**
	 * The marker overloads check enablement with the marker and pass it as the first argument of
	 * the location-aware call or the Logger method.
	 */
	public void log(Level level, Marker marker, String msg) 
    {
        if (!isLevelEnabled(level, marker)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
            ((LocationAwareLogger) logger).log(marker, fqcn, levelToLocationAwareLoggerLevel(level), msg, null, null);
        } 
        else 
        {
        	logAt(level, marker, msg);
        }
    }

	public void log(Level level, Marker marker, String format, Object arg) 
    {
        if (!isLevelEnabled(level, marker)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        // Unlike the unmarked one-argument overload, the argument array sent on here comes
	        // from the FormattingTuple.
	        FormattingTuple ft = MessageFormatter.format(format, arg);
	        ((LocationAwareLogger) logger).log(marker, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), ft.getArgArray(), ft.getThrowable());
        } 
        else 
        {
        	logAt(level, marker, format, arg);
        }
    }

	public void log(Level level, Marker marker, String format, Object arg1, Object arg2) 
    {
        if (!isLevelEnabled(level, marker)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
	        ((LocationAwareLogger) logger).log(marker, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), new Object[] { arg1, arg2 }, ft.getThrowable());
        } 
        else 
        {
        	logAt(level, marker, format, arg1, arg2);
        }
    }

	public void log(Level level, Marker marker, String format, Object... argArray) 
    {
        if (!isLevelEnabled(level, marker)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
	        // The caller's argArray is passed on as given, while the message text and cause come
	        // from the FormattingTuple.
	        FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
	        ((LocationAwareLogger) logger).log(marker, fqcn, levelToLocationAwareLoggerLevel(level), ft.getMessage(), argArray, ft.getThrowable());
        } 
        else 
        {
        	logAt(level, marker, format, argArray);
        }
    }

	public void log(Level level, Marker marker, String msg, Throwable t) 
    {
        if (!isLevelEnabled(level, marker)) 
        {
            return;
        }
        
        if (instanceofLAL) 
        {
            ((LocationAwareLogger) logger).log(marker, fqcn, levelToLocationAwareLoggerLevel(level), msg, null, t);
        } 
        else 
        {
        	logAt(level, marker, msg, t);
        }
    }

	// Unrecognized levels are treated as trace
	public boolean isLevelEnabled(Level level) 
    {
        // Maps the level's integer to an enablement check: 10000 to debug, 20000 to info, 30000 to
        // warn, and 40000, 50000 and Integer.MAX_VALUE to error. Every other value reaches the
        // default, including 5000 and Integer.MIN_VALUE.
        switch (level.toInt()) 
        {
        case 10000:
            return logger.isDebugEnabled();
        case 20000:
            return logger.isInfoEnabled();
        case 30000:
            return logger.isWarnEnabled();
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            return logger.isErrorEnabled();
        default:
            return logger.isTraceEnabled();
        }
    }

	// Unrecognized levels are treated as trace
	public boolean isLevelEnabled(Level level, Marker marker) 
    {
        // Same mapping as isLevelEnabled(Level), with the marker handed to each check.
        switch (level.toInt()) 
        {
        case 10000:
            return logger.isDebugEnabled(marker);
        case 20000:
            return logger.isInfoEnabled(marker);
        case 30000:
            return logger.isWarnEnabled(marker);
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            return logger.isErrorEnabled(marker);
        default:
            return logger.isTraceEnabled(marker);
        }
    }
	
	// Unrecognized levels are logged at info
	protected void logAt(Level level, String msg) 
    {
        // Picks the Logger method from the level's integer. Integer.MIN_VALUE and 5000 go to
        // trace, 10000 to debug, 30000 to warn, and 40000, 50000 and Integer.MAX_VALUE to error.
        // 20000 has no case of its own and reaches info through the default, as does any unlisted
        // value such as 15000.
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(msg);
            break;
        case 10000:
            logger.debug(msg);
            break;
        case 30000:
            logger.warn(msg);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(msg);
            break;
        default:
            logger.info(msg);
            break;
        }
    }
	
	/**
	 * Same level mapping as logAt(Level, String); the format and argument are left for the Logger
	 * to substitute.
	 */
	protected void logAt(Level level, String format, Object arg) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(format, arg);
            break;
        case 10000:
            logger.debug(format, arg);
            break;
        case 30000:
            logger.warn(format, arg);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(format, arg);
            break;
        default:
            logger.info(format, arg);
            break;
        }
    }

	protected void logAt(Level level, String format, Object arg1, Object arg2) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(format, arg1, arg2);
            break;
        case 10000:
            logger.debug(format, arg1, arg2);
            break;
        case 30000:
            logger.warn(format, arg1, arg2);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(format, arg1, arg2);
            break;
        default:
            logger.info(format, arg1, arg2);
            break;
        }
    }

	/**
	 * argArray is passed as a single array, so the Logger's varargs method receives the caller's
	 * arguments unchanged.
	 */
	protected void logAt(Level level, String format, Object... argArray) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(format, argArray);
            break;
        case 10000:
            logger.debug(format, argArray);
            break;
        case 30000:
            logger.warn(format, argArray);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(format, argArray);
            break;
        default:
            logger.info(format, argArray);
            break;
        }
    }

	/**
	 * Same mapping again, with t passed to the chosen method as the cause.
	 */
	protected void logAt(Level level, String msg, Throwable t)
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(msg, t);
            break;
        case 10000:
            logger.debug(msg, t);
            break;
        case 30000:
            logger.warn(msg, t);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(msg, t);
            break;
        default:
            logger.info(msg, t);
            break;
        }
    }

    /**
     * The marker variants use the same mapping and pass the marker to the Logger method ahead of
     * the message.
     */
    protected void logAt(Level level, Marker marker, String msg) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(marker, msg);
            break;
        case 10000:
            logger.debug(marker, msg);
            break;
        case 30000:
            logger.warn(marker, msg);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(marker, msg);
            break;
        default:
            logger.info(marker, msg);
            break;
        }
    }
    
    protected void logAt(Level level, Marker marker, String msg, Throwable t) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(marker, msg, t);
            break;
        case 10000:
            logger.debug(marker, msg, t);
            break;
        case 30000:
            logger.warn(marker, msg, t);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(marker, msg, t);
            break;
        default:
            logger.info(marker, msg, t);
            break;
        }
    }

    protected void logAt(Level level, Marker marker, String format, Object arg) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(marker, format, arg);
            break;
        case 10000:
            logger.debug(marker, format, arg);
            break;
        case 30000:
            logger.warn(marker, format, arg);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(marker, format, arg);
            break;
        default:
            logger.info(marker, format, arg);
            break;
        }
    }
    
    protected void logAt(Level level, Marker marker, String format, Object arg1, Object arg2) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(marker, format, arg1, arg2);
            break;
        case 10000:
            logger.debug(marker, format, arg1, arg2);
            break;
        case 30000:
            logger.warn(marker, format, arg1, arg2);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(marker, format, arg1, arg2);
            break;
        default:
            logger.info(marker, format, arg1, arg2);
            break;
        }
    }

    protected void logAt(Level level, Marker marker, String format, Object... argArray) 
    {
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            logger.trace(marker, format, argArray);
            break;
        case 10000:
            logger.debug(marker, format, argArray);
            break;
        case 30000:
            logger.warn(marker, format, argArray);
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            logger.error(marker, format, argArray);
            break;
        default:
            logger.info(marker, format, argArray);
            break;
        }
    }

	/**
	 * Translate levels from {@link Level} to {@link LocationAwareLogger#TRACE_INT}, {@link LocationAwareLogger#DEBUG_INT}, etc.
	 * 
	 * @param level The level to be translated.
	 * @return The corresponding constant defined in  {@link LocationAwareLogger}.
	 */
	public static int levelToLocationAwareLoggerLevel(Level level) 
    {
        int locationAwareLevel;
        // Uses the same cases as logAt, so a level gets the same severity on both paths. For
        // example, 5000 gives TRACE_INT, 20000 or any unlisted value gives INFO_INT, and 50000
        // gives ERROR_INT.
        switch (level.toInt()) 
        {
        case Integer.MIN_VALUE:
        case 5000:
            locationAwareLevel = LocationAwareLogger.TRACE_INT;
            break;
        case 10000:
            locationAwareLevel = LocationAwareLogger.DEBUG_INT;
            break;
        case 30000:
            locationAwareLevel = LocationAwareLogger.WARN_INT;
            break;
        case 40000:
        case 50000:
        case Integer.MAX_VALUE:
            locationAwareLevel = LocationAwareLogger.ERROR_INT;
            break;
        default:
            locationAwareLevel = LocationAwareLogger.INFO_INT;
        }
        return locationAwareLevel;
    }

}
