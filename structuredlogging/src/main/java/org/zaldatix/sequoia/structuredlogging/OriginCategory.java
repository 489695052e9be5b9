/*
 * Defines origin categories that label where a log entry came from, each with a name, a full name
 * and a description, plus five predefined constants. Enable and disable state lives in one shared
 * concurrent set of disabled names, so it is keyed by name rather than by instance. getDefault and
 * getHostname work out a value once and cache it in static fields. They first try static methods
 * on an optional service identity class loaded by reflection. If that yields nothing, they fall
 * back to the main thread's stack or to InetAddress.
 */
package org.zaldatix.sequoia.structuredlogging;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OriginCategory implements ICategory {

	/**
	 * Predefined categories; these constants must be declared before defaultValues, whose array
	 * initializer reads them in textual order.
	 */
	public static final OriginCategory INGEST = new OriginCategory("INGEST", "Ingest", "Document ingest service");
	public static final OriginCategory INDEX = new OriginCategory("INDEX", "Indexing", "Indexing service");
	public static final OriginCategory SEARCH = new OriginCategory("SEARCH", "Search", "Search & retrieval services");
	public static final OriginCategory REPORT = new OriginCategory("REPORT", "Reporting", "Reporting & analysis");
	public static final OriginCategory DEFAULT = new OriginCategory("DEFAULT", "Unknown", "Unidentified service");

	/**
	 * Holds only the names of disabled categories, so a name that is absent counts as enabled. Two
	 * OriginCategory instances with the same name share one flag.
	 */
	private static final Set<String> disabledCategories = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	public static final OriginCategory[] defaultValues = {INGEST, INDEX, SEARCH, REPORT, DEFAULT};
	/**
	 * Built from each constant's toString, which returns its name, giving "[INGEST, INDEX, SEARCH,
	 * REPORT, DEFAULT]". It relies on defaultValues being initialised on the line above.
	 */
	public static final String defaultValuesList = Arrays.asList(defaultValues).toString();
	public static final String CATEGORY_TYPE = "ORIGIN";

	//
	// If this class is in the classpath, use it to get the current service & hostname
	//
	public static String SERVICE_IDENTITY_CLASSNAME = "org.zaldatix.sequoia.servicelocator.ServiceIdentity";
	/**
	 * Lazily filled caches; once set they are returned as they are and never recomputed.
	 */
	private static OriginCategory localCategory = null;
	private static String hostname = null;
	private static Class<?> serviceIdentityClass = null;
	/**
	 * Set before the lookup is attempted, so a missing class is looked up and reported only once.
	 */
	private static boolean serviceIdentitySearched = false;

	private final String name;
	private final String fullname;
	private final String description;

	/**
	 * Uses the single name as the full name and the description too.
	 */
	public OriginCategory(String name) {
		this.name = name;
		this.fullname = name;
		this.description = name;
	}

	public OriginCategory(String name, String fullname, String description) {
		this.name = name;
		this.fullname = fullname;
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		enableCategory(this, enabled);
	}

	@Override
	public String getCategoryType() {
		return CATEGORY_TYPE;
	}

	/**
	 * A null category changes nothing and returns false.
	 */
	public static boolean enableCategory(OriginCategory category, boolean enabled) {
		if (category == null) {
			return false;
		}
		return enableCategory(category.name, enabled);
	}

	/**
	 * Returns true only if the disabled set actually changed. For example, enabling a name that
	 * was never disabled returns false, and disabling it twice returns true then false.
	 */
	public static boolean enableCategory(String categoryName, boolean enabled) {
		if (categoryName == null) {
			return false;
		}
		if (enabled) {
			return disabledCategories.remove(categoryName);
		}
		return disabledCategories.add(categoryName);
	}

	/**
	 * A null category counts as enabled.
	 */
	public static boolean isEnabled(OriginCategory category) {
		return (category == null ? true : !disabledCategories.contains(category.name));
	}

	public static boolean isEnabled(String categoryName) {
		return (categoryName == null ? true : !disabledCategories.contains(categoryName));
	}
	
	/**
	 * The first call picks a non-empty service name from the identity class, otherwise the
	 * bottom-frame class of the main thread, otherwise DEFAULT. Later calls return that same
	 * cached object even if those sources change.
	 */
	public static OriginCategory getDefault() {
		if (localCategory == null){
			String svcName = getServiceNameFromServiceIdentity();
			if (svcName != null && svcName.length() > 0){
				localCategory = new OriginCategory(svcName);
			}else{
				String catName = getMainClassName();
				if (catName.length() > 0) {
					localCategory = new OriginCategory(catName);
				}else{
					localCategory = DEFAULT;
				}
			}
		}
		return localCategory;
	}

	/**
	 * Tries the identity class and then InetAddress. If both fail, an empty string is cached, so
	 * the lookup is not retried on later calls.
	 */
	public static String getHostname() {
		if (hostname == null) {
			String host = getHostnameFromServiceIdentity();
			if (host == null || host.length() == 0) {
				host = getHostnameFromInet();
			}
			hostname = (host != null ? host : "");
		}
		return hostname;
	}

	/**
	 * Returns a snapshot copy; changing the list does not enable or disable anything.
	 */
	public static List<String> disabledCategoryNames(){
		return new ArrayList<String>(disabledCategories);
	}
	
	/**
	 * Scans all live threads for one named "main", ignoring case, and takes the last element of
	 * its stack. That element is the outermost frame, the class whose method the thread started
	 * in. If no such thread is alive or its stack is empty, it returns "".
	 */
	private static String getMainClassName() {
		String mainClass = null;
		Map<Thread, StackTraceElement[]> stackMap = Thread.getAllStackTraces();
		for (Thread t : stackMap.keySet()) {
			String threadName = t.getName();
			if (threadName != null && threadName.equalsIgnoreCase("main")) {
				StackTraceElement[] stack = stackMap.get(t);
				if (stack != null && stack.length > 0) {
					StackTraceElement main = stack[stack.length - 1];
					mainClass = main.getClassName();
					break;
				}
			}
		}
		return (mainClass != null ? mainClass : "");
	}
	
	/**
	 * Catches Throwable, so a missing class or a linkage error is printed to stderr and yields
	 * null instead of propagating.
	 */
	private static Class<?> getServiceIdentityClass() {
		if (!serviceIdentitySearched && serviceIdentityClass == null) {
			serviceIdentitySearched = true;
			try {
				serviceIdentityClass = Class.forName(SERVICE_IDENTITY_CLASSNAME);
			} catch (Throwable t) {
				System.err.println(
						"Could not find ServiceIdentity class - you may want link to ServiceLocator/ServiceIdentity to retrieve current host & service names (looking for class: "
								+ SERVICE_IDENTITY_CLASSNAME + ")");
			}
		}
		return serviceIdentityClass;
	}

	/**
	 * Calls a public no-argument method reflectively with a null target, which works only for a
	 * static method. Any failure, including a result that is not a String, is printed and gives
	 * null.
	 */
	private static String getHostnameFromServiceIdentity() {
		String hostname = null;
		Class<?> sidClass = getServiceIdentityClass();
		if (sidClass != null) {
			try {
				Method getHostnameMethod = sidClass.getMethod("getMyHostname");
				hostname = (String) getHostnameMethod.invoke(null);
			} catch (Throwable t) {
				System.err.println(
						"Could not call ServiceIdentity.getMyHostName() method - make sure this library or app has access to ServiceLocator/ServiceIdentity.");
			}
		}
		return hostname;
	}

	/**
	 * Same reflective pattern as the hostname lookup, but it calls getMyService; failures print a
	 * message and give null.
	 */
	private static String getServiceNameFromServiceIdentity() {
		String serviceName = null;
		Class<?> sidClass = getServiceIdentityClass();
		if (sidClass != null) {
			try {
				Method getServiceMethod = sidClass.getMethod("getMyService");
				serviceName = (String) getServiceMethod.invoke(null);
			} catch (Throwable t) {
				System.err.println(
						"Could not call ServiceIdentity.getMyService() method - make sure this library or app has access to ServiceLocator/ServiceIdentity.");
			}
		}
		return serviceName;
	}
	
	/**
	 * Last-resort hostname source; a resolution failure is printed and gives null.
	 */
	private static String getHostnameFromInet() {
		String hostname = null;
		try {
			InetAddress iAddress = InetAddress.getLocalHost();
			hostname = iAddress.getHostName();
		} catch (Throwable t) {
			System.err.println("Failed to get (Inet) hostname from localhost");
		}
		return hostname;
	}
	
}
