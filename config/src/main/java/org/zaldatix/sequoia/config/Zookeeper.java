/*
 * Builds a comma-separated host:port connection string for the ZooKeeper ensemble. Host names come
 * from the ServiceLocator by service name, or from a fixed fallback list of three names when it
 * returns null or none. They are then optionally shuffled, suffixed with the port and joined, e.g.
 * hosts a and b on port 2181 give "a:2181,b:2181".
 */
package org.zaldatix.sequoia.config;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.zaldatix.sequoia.servicelocator.ServiceLocator;
import org.zaldatix.sequoia.structuredlogging.DestinationCategory;
import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.OriginCategory;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;

public class Zookeeper {
	
	private static final IStructuredLogger logger = StructuredLoggerFactory.getLogger(Zookeeper.class, 
			DestinationCategory.SYSTEM, new OriginCategory("Config"));

	private static final String SERVICE_NAME = "zookeeper";
	private static final List<String> FALLBACK_NAMES = Lists.newArrayList("zookeeper01","zookeeper02",
	"zookeeper03");
	private static final int ZOOKEEPER_PORT = 2181;

	public static String getConfigSpec() {
		try {
			// Uses the "zookeeper" service on port 2181 with shuffling; any exception is printed,
			// logged and turned into a null result.
			return getConfigSpec(SERVICE_NAME, ZOOKEEPER_PORT, true);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	@Deprecated()
	public static String getConfigSpec(String serviceName, int port, boolean doShuffle, int checkConnectionsTimeout) {
		return getConfigSpec(serviceName, port, doShuffle);
	}

    public static String getConfigSpec(String serviceName, int port, boolean doShuffle)
    {
        logger.debug("getting {} host names", serviceName);
        List<String> hostnames =
            new ServiceLocator().blockingGetAllHostsByService(serviceName);

        if (hostnames == null || hostnames.isEmpty()) {
            logger.warn("service locator returned zero {} servers,"
                            + " falling back to hard-coded names", serviceName);
            hostnames = FALLBACK_NAMES;
        }
        // Works on a copy, so the shuffle and the port suffixing below never change FALLBACK_NAMES
        // or the locator's list.
        hostnames = new ArrayList<String>(hostnames);
        if (doShuffle) {
            Collections.shuffle(hostnames);
        }
        logger.debug("zookeeper host names: {}", StringUtils.join(hostnames, ','));

        for (int i = 0; i < hostnames.size(); ++i) {
            // Replaces each entry in place, so the log line above shows names without ports.
            hostnames.set(i, hostnames.get(i) + ":" + port);
        }
        String configSpec = StringUtils.join(hostnames, ',');
        logger.debug("{} config spec: {}", serviceName, configSpec);
        return configSpec;
    }
}
