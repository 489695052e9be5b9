/*
 * Implements ILoggingUtil on log4j 1. Levels are read from and set on the live loggers through
 * LogManager. A properties-format config file is located, parsed line by line with one regular
 * expression, and rewritten when a level change is written through. The file is the one set
 * explicitly or, failing that, the one found through log4j's lookup, and every file-based method
 * goes through getConfigFile so both cases behave alike. The root logger is recognised by its
 * log4j name, case-insensitively, and mapped to the rootLogger key in the file.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ILoggingUtil} that {@link LoggingUtil} loads by name: the log4j 1 implementation,
 * for log4j's properties configuration format.
 */
public class FrameworkUtil implements ILoggingUtil {

	private static final String ROOT_LOGGER_KEY = "log4j.rootLogger";
	private static final String LOGGER_KEY_PREFIX = "log4j.logger.";
	private static final String APPENDER_KEY_PREFIX = "log4j.appender.";
	/**
	 * Group 1 is the key, which cannot start with # or !, so commented lines never match; group 2
	 * is everything after the first = or :. For "log4j.logger.util.test=WARN, CAPTURE" the key is
	 * log4j.logger.util.test and the value is "WARN, CAPTURE".
	 */
	private static final Pattern CONFIG_LINE = Pattern.compile("^\\s*([^#!=:\\s]+)\\s*[=:]\\s*(.*)$");

	/**
	 * Null until setConfigFile is called, in which case getConfigFile falls back to log4j's
	 * lookup.
	 */
	private File configFile;

	@Override
	public LoggingUtil.LoggingFramework getFramework()
	{
		return LoggingUtil.LoggingFramework.LOG4J;
	}

	@Override
	public void setConfigFile(File configFile)
	{
		this.configFile = configFile;
	}

	/**
	 * The file set, else the file that log4j was configured from, when it is a file.
	 */
	@Override
	public File getConfigFile()
	{
		if(configFile != null)
		{
			return configFile;
		}
		// The system property that log4j reads, defaulting here to log4j.properties.
		String resource = System.getProperty("log4j.configuration", "log4j.properties");
		try
		{
			// A value containing a colon is taken as a URL such as file:/…; anything else is
			// searched for on the class path.
			URL url = resource.contains(":") ? new URL(resource) : Loader.getResource(resource);
			// A resource inside a jar has another protocol and cannot be opened as a File, so it
			// gives null.
			if(url != null && "file".equals(url.getProtocol()))
			{
				return new File(url.toURI());
			}
		}
		catch(Exception e)
		{
			// not a file log4j could have read
		}
		return null;
	}

	@Override
	public LoggingUtil.ConfigFileType getConfigFileType()
	{
		File file = getConfigFile();
		// With no file the name is empty, which matches no suffix and so gives null.
		String name = (file != null) ? file.getName().toLowerCase() : "";
		if(name.endsWith(".properties"))
		{
			return LoggingUtil.ConfigFileType.PROPERTIES;
		}
		if(name.endsWith(".xml"))
		{
			return LoggingUtil.ConfigFileType.XML;
		}
		if(name.endsWith(".json"))
		{
			return LoggingUtil.ConfigFileType.JSON;
		}
		return null;
	}

	@Override
	public List<Logger> getLoggerList()
	{
		List<Logger> loggers = new ArrayList<Logger>();
		Enumeration<?> current = LogManager.getCurrentLoggers();
		while(current.hasMoreElements())
		{
			// Each log4j logger is fetched again through SLF4J by its name, so callers get SLF4J
			// loggers backed by the same log4j ones.
			loggers.add(LoggerFactory.getLogger(((org.apache.log4j.Logger) current.nextElement()).getName()));
		}
		return loggers;
	}

	@Override
	public Level getLoggerLevel(String loggerName)
	{
		return toLevel(log4jLogger(loggerName).getLevel());
	}

	@Override
	public Level getLoggerEffectiveLevel(String loggerName)
	{
		return toLevel(log4jLogger(loggerName).getEffectiveLevel());
	}

	@Override
	public Level getLoggerLevel(Logger logger)
	{
		return getLoggerLevel(logger.getName());
	}

	@Override
	public Level getLoggerEffectiveLevel(Logger logger)
	{
		return getLoggerEffectiveLevel(logger.getName());
	}

	/**
	 * Sets the level on the log4j logger; with writeThrough, also in the config file.
	 */
	@Override
	public boolean setLoggerLevel(String loggerName, Level level, boolean writeThrough)
	{
		log4jLogger(loggerName).setLevel(org.apache.log4j.Level.toLevel(level.name()));
		// The in-memory level is set either way. Without writeThrough the result is always true;
		// with it, the result is the outcome of the file write.
		return !writeThrough || writeLevelToConfigFile(loggerName, level);
	}

	@Override
	public boolean setLoggerLevel(Logger logger, Level level, boolean writeThrough)
	{
		return setLoggerLevel(logger.getName(), level, writeThrough);
	}

	@Override
	public String getLogFilePathForAppender(String appenderName)
	{
		Appender appender = LogManager.getRootLogger().getAppender(appenderName);
		Enumeration<?> current = LogManager.getCurrentLoggers();
		// The root logger is checked first, then each other logger in turn until one carries an
		// appender of that name.
		while(appender == null && current.hasMoreElements())
		{
			appender = ((org.apache.log4j.Logger) current.nextElement()).getAppender(appenderName);
		}
		// A non-file appender, or no appender at all, gives null.
		return (appender instanceof FileAppender) ? ((FileAppender) appender).getFile() : null;
	}

	/**
	 * The config file's lines that configure the logger; with includeChildren, also those of its children.
	 */
	@Override
	public List<String> getLoggerConfigLines(String loggerName, boolean includeChildren)
	{
		List<String> result = new ArrayList<String>();
		for(String line : readConfigLines())
		{
			String name = loggerNameFromConfigLine(line);
			// Children are matched by the name plus a dot, so util.test takes in util.test.child
			// but not util.testing.
			if(name != null && (name.equals(loggerName) || (includeChildren && name.startsWith(loggerName + "."))))
			{
				result.add(line);
			}
		}
		return result;
	}

	@Override
	public Level getLoggerLevelFromConfigFile(File configFile, LoggingUtil.ConfigFileType configFileType, String loggerName)
	{
		Properties properties = loadProperties(configFile, configFileType);
		String value = (properties != null) ? properties.getProperty(loggerKey(loggerName)) : null;
		// Only the text before the first comma is the level; the rest names appenders. Level text
		// that log4j does not know gives null through the null default argument.
		return (value != null) ? toLevel(org.apache.log4j.Level.toLevel(value.split(",")[0].trim(), null)) : null;
	}

	@Override
	public String getLogFilePathFromConfigFile(File configFile, LoggingUtil.ConfigFileType configFileType, String appenderName, boolean checkEnvVars)
	{
		Properties properties = loadProperties(configFile, configFileType);
		if(properties == null)
		{
			return null;
		}
		String key = APPENDER_KEY_PREFIX + appenderName;
		// The .File key is tried first, then .file, and the path is trimmed before its variables
		// are expanded.
		String path = properties.getProperty(key + ".File", properties.getProperty(key + ".file"));
		return (path != null) ? LoggingUtil.expandConfigVariablesInPath(path.trim(), checkEnvVars) : null;
	}

	/**
	 * The logger a config line configures ("root" for the root logger), or null.
	 */
	@Override
	public String loggerNameFromConfigLine(String configLine)
	{
		Matcher matcher = CONFIG_LINE.matcher(configLine);
		if(!matcher.matches())
		{
			return null;
		}
		String key = matcher.group(1);
		if(key.equals(ROOT_LOGGER_KEY))
		{
			// Returns log4j's root logger name rather than the key, so it can be passed back into
			// the name-taking methods, which recognise it.
			return LogManager.getRootLogger().getName();
		}
		return key.startsWith(LOGGER_KEY_PREFIX) ? key.substring(LOGGER_KEY_PREFIX.length()) : null;
	}

	/**
	 * The level a logger's config line gives, or null.
	 */
	@Override
	public String logLevelFromConfigLine(String configLine)
	{
		if(loggerNameFromConfigLine(configLine) == null)
		{
			return null;
		}
		// Matched again because the matcher in loggerNameFromConfigLine is local to it, and
		// matches() has to run before group() can be read.
		Matcher matcher = CONFIG_LINE.matcher(configLine);
		matcher.matches();
		String level = matcher.group(2).split(",")[0].trim();
		return level.isEmpty() ? null : level;
	}

	private static org.apache.log4j.Logger log4jLogger(String loggerName)
	{
		// The root is fetched through getRootLogger, because getLogger would treat its name as an
		// ordinary logger name.
		if(loggerName.equalsIgnoreCase(LogManager.getRootLogger().getName()))
		{
			return LogManager.getRootLogger();
		}
		return LogManager.getLogger(loggerName);
	}

	private static Level toLevel(org.apache.log4j.Level level)
	{
		// Conversion is by name, and a log4j logger with no level of its own gives null.
		return (level != null) ? Level.valueOf(level.toString()) : null;
	}

	private static String loggerKey(String loggerName)
	{
		return loggerName.equalsIgnoreCase(LogManager.getRootLogger().getName()) ? ROOT_LOGGER_KEY : LOGGER_KEY_PREFIX + loggerName;
	}

	private List<String> readConfigLines()
	{
		File file = getConfigFile();
		try
		{
			// ISO-8859-1 is the encoding Properties.load uses for streams, so lines read here
			// agree with what loadProperties sees.
			return (file != null) ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : Collections.<String>emptyList();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// An unreadable file behaves like an empty one.
			return Collections.emptyList();
		}
	}

	/**
	 * Gives the logger's line in the config file the new level, keeping its appenders, or adds such a line.
	 */
	private boolean writeLevelToConfigFile(String loggerName, Level level)
	{
		File file = getConfigFile();
		// Only properties files are rewritten; an XML or unknown file makes write-through report
		// false.
		if(file == null || getConfigFileType() != LoggingUtil.ConfigFileType.PROPERTIES)
		{
			return false;
		}
		String key = loggerKey(loggerName);
		List<String> lines = new ArrayList<String>(readConfigLines());
		boolean found = false;
		for(int i = 0; i < lines.size(); i++)
		{
			Matcher matcher = CONFIG_LINE.matcher(lines.get(i));
			if(matcher.matches() && matcher.group(1).equals(key))
			{
				String value = matcher.group(2);
				int comma = value.indexOf(',');
				// The appender list is kept from the first comma on, so "log4j.rootLogger=INFO,
				// CAPTURE, FILE" set to WARN becomes "log4j.rootLogger=WARN, CAPTURE, FILE".
				// Spacing around the separator becomes a plain =, and every line with the key is
				// rewritten, not just the first.
				lines.set(i, key + "=" + level.name() + (comma >= 0 ? value.substring(comma) : ""));
				found = true;
			}
		}
		if(!found)
		{
			// A logger missing from the file gets a new line at the end carrying only the level.
			lines.add(key + "=" + level.name());
		}
		try
		{
			// The whole file is rewritten from the list, so untouched lines, comments and line
			// order are kept.
			Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static Properties loadProperties(File configFile, LoggingUtil.ConfigFileType configFileType)
	{
		// Only the properties format is parsed; other types give null, which callers pass on as a
		// null result.
		if(configFile == null || configFileType != LoggingUtil.ConfigFileType.PROPERTIES)
		{
			return null;
		}
		Properties properties = new Properties();
		try(InputStream in = Files.newInputStream(configFile.toPath()))
		{
			properties.load(in);
			return properties;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
