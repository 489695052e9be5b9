/*
 * Provides one entry point for querying and changing the configuration of the logging backend
 * behind SLF4J. getFramework identifies the bound backend from the class names of the SLF4J logger
 * factory and of a logger it creates, and caches the answer in a static field. Every ILoggingUtil
 * operation is forwarded to an implementation that getFrameworkUtil loads by class name on first
 * use. If that load fails, each forwarding method returns a fixed fallback of null, false or an
 * empty list instead of throwing. expandConfigVariablesInPath and karafPath are static helpers
 * that resolve Karaf directory variables from environment variables.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUtil implements ILoggingUtil {

	public static enum LoggingFramework {LOG4J, LOGBACK, LOG4J2};
	public static enum ConfigFileType {PROPERTIES, XML, JSON};
	public static enum LogRotationMethod {ROLLING, DAILYROLLING};

	/**
	 * Used only for the debug output of expandConfigVariablesInPath.
	 */
	private static final IStructuredLogger logger = StructuredLoggerFactory.getLogger(LoggingUtil.class, DestinationCategory.LOGGING);

	/**
	 * Shared by all instances. It stays null until getFramework recognises a factory, so with an
	 * unrecognised backend every later call repeats the detection and its console output.
	 */
	private static LoggingFramework loggingFramework;

	@Override
	public LoggingFramework getFramework()
	{
		if(loggingFramework == null)
		{
			ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
			String factoryClassName = loggerFactory.getClass().getCanonicalName();
			
			System.out.println("LoggerFactory class name: " + factoryClassName);

			// A logger is created only so that its class name can be checked in the LOG4J2 test
			// below.
			Logger newLogger = loggerFactory.getLogger(LoggingUtil.class.getName());
			String newLoggerClassName = newLogger.getClass().getCanonicalName();
			
			System.out.println("New logger class name: " + newLoggerClassName);
			
			// The tests run in this order and the first match wins. Any factory whose canonical
			// name contains ".logback." is LOGBACK, the exact (case-insensitive) name
			// "org.slf4j.impl.Log4jLoggerFactory" is LOG4J, and LOG4J2 is chosen by the other
			// factory name or by the created logger's class. With no match the method returns
			// null.
			if(factoryClassName.contains(".logback."))
			{
				loggingFramework = LoggingFramework.LOGBACK;
			}
			else if(factoryClassName.equalsIgnoreCase("org.slf4j.impl.Log4jLoggerFactory"))
			{
				loggingFramework = LoggingFramework.LOG4J;
			}
			else if(factoryClassName.equalsIgnoreCase("org.slf4j.helpers.Log4jLoggerFactory") || 
					newLoggerClassName.equalsIgnoreCase("org.slf4j.impl.SLF4JLogger"))
			{
				loggingFramework = LoggingFramework.LOG4J2;
			}
			
			System.out.println("Logging framework is: " + (loggingFramework != null ? loggingFramework : "UNKNOWN"));
		}
		
		return loggingFramework;
	}

	/**
	 * Backend-specific implementation that every ILoggingUtil method forwards to; it stays null
	 * until getFrameworkUtil loads it, and remains null after a failed load.
	 */
	private ILoggingUtil frameworkUtil;

	/**
	 * Constructor
	 */
	public LoggingUtil()
	{
		// Loads the implementation eagerly; a failure only prints a stack trace, so later calls
		// try the load again.
		getFrameworkUtil();
	}
	
	/**
	 * Constructor
	 * 
	 * @param configFile
	 */
	public LoggingUtil( File configFile )
	{
		
		// The config file is handed on only if the implementation loaded; otherwise it is dropped,
		// and getConfigFile returns null.
		if(getFrameworkUtil() != null)
		{
			frameworkUtil.setConfigFile(configFile);
		}
	}
	
	ILoggingUtil getFrameworkUtil()
	{
		// Creates the implementation on first use through this class's class loader, which needs a
		// public no-argument constructor. The three caught exceptions print a stack trace and
		// leave frameworkUtil null, so the next call retries. A loaded class that does not
		// implement ILoggingUtil fails the cast with an uncaught ClassCastException.
		if(frameworkUtil == null) 
		{			
			ClassLoader classLoader = LoggingUtil.class.getClassLoader();
			
			try
			{
				frameworkUtil = (ILoggingUtil) classLoader.loadClass("org.zaldatix.sequoia.structuredlogging.FrameworkUtil").newInstance();
			} 
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} 
			catch (InstantiationException e)
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			

		}
		return frameworkUtil;
	}
	
	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#setConfigFile(java.io.File)
	 */
	@Override
	public void setConfigFile(File configFile)
	{
		// Each forwarding method calls getFrameworkUtil rather than reading the field, so a load
		// that failed earlier is retried here.
		if(getFrameworkUtil() != null)
		{
			frameworkUtil.setConfigFile(configFile);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getConfigFile()
	 */
	@Override
	public File getConfigFile()
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getConfigFile();
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getConfigFileType()
	 */
	@Override
	public ConfigFileType getConfigFileType()
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getConfigFileType();
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerList()
	 */
	@Override
	public List<Logger> getLoggerList()
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerList();
		}

		// Returns an empty list rather than null when no implementation is available, so callers
		// can iterate the result directly.
		return Collections.emptyList();
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerLevel(java.lang.String)
	 */
	@Override
	public Level getLoggerLevel(String loggerName)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerLevel(loggerName);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerEffectiveLevel(java.lang.String)
	 */
	@Override
	public Level getLoggerEffectiveLevel(String loggerName)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerEffectiveLevel(loggerName);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerLevel(org.slf4j.Logger)
	 */
	@Override
	public Level getLoggerLevel(Logger logger)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerLevel(logger);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerEffectiveLevel(org.slf4j.Logger)
	 */
	@Override
	public Level getLoggerEffectiveLevel(Logger logger)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerEffectiveLevel(logger);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#setLoggerLevel(java.lang.String, org.zaldatix.sequoia.structuredlogging.Level, boolean)
	 */
	@Override
	public boolean setLoggerLevel(String loggerName, Level logLevel, boolean writeThrough)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.setLoggerLevel(loggerName, logLevel, writeThrough);
		}

		// false reports that no level was set, because no implementation could be loaded.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#setLoggerLevel(org.slf4j.Logger, org.zaldatix.sequoia.structuredlogging.Level, boolean)
	 */
	@Override
	public boolean setLoggerLevel(Logger logger, Level logLevel, boolean writeThrough)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.setLoggerLevel(logger, logLevel, writeThrough);
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLogFilePathForAppender(java.lang.String)
	 */
	@Override
	public String getLogFilePathForAppender(String appenderName)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLogFilePathForAppender(appenderName);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerConfigLines(java.lang.String, boolean)
	 */
	@Override
	public List<String> getLoggerConfigLines(String loggerName, boolean includeChildren)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerConfigLines(loggerName, includeChildren);
		}

		// Returns an empty list, as in getLoggerList, when the implementation is missing.
		return Collections.emptyList();
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLoggerLevelFromConfigFile(java.io.File, org.zaldatix.sequoia.structuredlogging.LoggingUtil.ConfigFileType, java.lang.String)
	 */
	@Override
	public Level getLoggerLevelFromConfigFile(File configFile, ConfigFileType configType, String loggerName)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLoggerLevelFromConfigFile(configFile, configType, loggerName);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#getLogFilePathFromConfigFile(java.io.File, org.zaldatix.sequoia.structuredlogging.LoggingUtil.ConfigFileType, java.lang.String, boolean)
	 */
	@Override
	public String getLogFilePathFromConfigFile(File configFile, ConfigFileType configType, String appenderName, boolean resolve)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.getLogFilePathFromConfigFile(configFile, configType, appenderName, resolve);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#loggerNameFromConfigLine(java.lang.String)
	 */
	@Override
	public String loggerNameFromConfigLine(String loggerLine)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.loggerNameFromConfigLine(loggerLine);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.zaldatix.sequoia.structuredlogging.ILoggingUtil#logLevelFromConfigLine(java.lang.String)
	 */
	@Override
	public String logLevelFromConfigLine(String loggerLine)
	{
		if(getFrameworkUtil() != null)
		{
			return frameworkUtil.logLevelFromConfigLine(loggerLine);
		}

		return null;
	}
	
	/**
	 * Replaces the first karaf.data, karaf.home or karaf.base variable in the path
	 * with the matching environment variable, if env. vars are checked and it is set.
	 * 
	 * @param path
	 * @param checkEnvVars
	 * @return the path, expanded where possible
	 */
	public static String expandConfigVariablesInPath(String path, boolean checkEnvVars)
	{
		// The (?i) and (?-i) flags make only "karaf." and the variable name match
		// case-insensitively, so ${KARAF.Data} matches dataRegex. The greedy ^(.*) group takes
		// everything up to the last occurrence, so replaceFirst swaps that last occurrence and
		// keeps the text around it through $1 and $2.
		String regexPrefix = "^(.*)\\$\\{(?i)karaf\\.";
		String regexSuffix = "(?-i)\\}(.*)$";

		String dataRegex = regexPrefix + "data" + regexSuffix;
		String homeRegex = regexPrefix + "home" + regexSuffix;
		String baseRegex = regexPrefix + "base" + regexSuffix;

		if(path != null)
		{
			// Only one variable kind is handled per call, tested in the order data, home, base; a
			// path holding both ${karaf.data} and ${karaf.home} has only the data one replaced.
			// The data test uses the case-insensitive regex, while home and base need the exact
			// lower-case text before their regex is applied.
			if(path.matches(dataRegex))
			{
				logger.debug("Found karaf.data variable in path: {}", path);

				String karafDataPath = null;
				
				if(checkEnvVars)
				{
					karafDataPath = System.getenv("KARAF_DATA");
					logger.debug("Env. karaf data path: {}", karafDataPath);
				}

				// Nothing is replaced when checkEnvVars is false or the variable is unset or
				// empty, so the path comes back unchanged apart from the logging.
				if((karafDataPath != null) && (karafDataPath.length() > 0))
				{
					// quoteReplacement keeps any $ or \ in the directory value literal. For
					// example, "${karaf.data}/log/app.log" with KARAF_DATA=/srv/k gives group 1 ""
					// and group 2 "/log/app.log", hence "/srv/k/log/app.log".
					path = path.replaceFirst(dataRegex, "$1" + Matcher.quoteReplacement(karafDataPath) + "$2");
				}

				logger.debug("Replacement path: {}", path);
			}
			else if(path.contains("${karaf.home}"))
			{
				logger.debug("Found karaf.home variable in path: {}", path);

				String karafHomePath = null;
				
				if(checkEnvVars)
				{
					karafHomePath = System.getenv("KARAF_HOME");
					logger.debug("Env. karaf home path: {}", karafHomePath);
				}

				if((karafHomePath != null) && (karafHomePath.length() > 0))
				{
					// For example, "/x/${karaf.home}/etc" with KARAF_HOME=/opt/k gives "/x/" and
					// "/etc" as the groups, hence "/x//opt/k/etc".
					path = path.replaceFirst(homeRegex, "$1" + Matcher.quoteReplacement(karafHomePath) + "$2");
				}

				logger.debug("Replacement path: {}", path);
			}
			else if(path.contains("${karaf.base}"))
			{
				logger.debug("Found karaf.base variable in path: {}", path);

				String karafBasePath = null;
				
				if(checkEnvVars)
				{
					karafBasePath = System.getenv("KARAF_BASE");
					logger.debug("Env. karaf base path: {}", karafBasePath);
				}

				if((karafBasePath != null) && (karafBasePath.length() > 0))
				{
					path = path.replaceFirst(baseRegex, "$1" + Matcher.quoteReplacement(karafBasePath) + "$2");
				}

				logger.debug("Replacement path: {}", path);
			}
		}

		// A null path is returned as null, with no logging.
		return path;
	}
	
	
	/**
	 * The value of the KARAF_HOME environment variable or null.
	 * 
	 * @return
	 */
	public static String karafPath()
	{
		// Reads KARAF_HOME directly; unlike expandConfigVariablesInPath, it returns an empty value
		// as it is instead of treating it as unset.
		return System.getenv("KARAF_HOME");
	}

}
