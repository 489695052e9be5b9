/*
 * Builds structured loggers by taking an SLF4J logger for a class or a name and wrapping it in a
 * new StructuredLogger. The optional destination, destination set and origin arguments are passed
 * straight through to the matching constructor. Every call creates a new wrapper; this factory
 * keeps no cache of its own.
 */
package org.zaldatix.sequoia.structuredlogging;

import org.slf4j.LoggerFactory;

public class StructuredLoggerFactory 
{ 
	/**
	 * Class-keyed overloads; SLF4J names the underlying logger after the class.
	 */
	public static IStructuredLogger getLogger(Class<?> cls){
		return new StructuredLogger(LoggerFactory.getLogger(cls)); 
	}

	/**
	 * A single destination category is passed through to the wrapper.
	 */
	public static IStructuredLogger getLogger(Class<?> cls, DestinationCategory destination){
		return new StructuredLogger(LoggerFactory.getLogger(cls), destination); 
	}

	public static IStructuredLogger getLogger(Class<?> cls, DestinationCategory destination, OriginCategory origin){
		return new StructuredLogger(LoggerFactory.getLogger(cls), destination, origin); 
	}

	/**
	 * Takes a set of destinations instead of a single one; the origin overload below adds an
	 * explicit OriginCategory.
	 */
	public static IStructuredLogger getLogger(Class<?> cls, DestinationCategorySet destinations){
		return new StructuredLogger(LoggerFactory.getLogger(cls), destinations); 
	}
	
	public static IStructuredLogger getLogger(Class<?> cls, DestinationCategorySet destinations, OriginCategory origin){
		return new StructuredLogger(LoggerFactory.getLogger(cls), destinations, origin); 
	}
	
	/**
	 * String-keyed overloads mirror the class-keyed ones but use the given logger name directly.
	 */
	public static IStructuredLogger getLogger(String name){
		return new StructuredLogger(LoggerFactory.getLogger(name)); 
	}

	public static IStructuredLogger getLogger(String name, DestinationCategory destination){
		return new StructuredLogger(LoggerFactory.getLogger(name), destination); 
	}

	public static IStructuredLogger getLogger(String name, DestinationCategory destination, OriginCategory origin){
		return new StructuredLogger(LoggerFactory.getLogger(name), destination, origin); 
	}

	public static IStructuredLogger getLogger(String name, DestinationCategorySet destinations){
		return new StructuredLogger(LoggerFactory.getLogger(name), destinations); 
	}
	
	public static IStructuredLogger getLogger(String name, DestinationCategorySet destinations, OriginCategory origin){
		return new StructuredLogger(LoggerFactory.getLogger(name), destinations, origin); 
	}
}
