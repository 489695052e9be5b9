/*
 * Stand-in for the service locator library's ServiceLocator, which can't be had.
 * The hosts of a service are listed, comma-separated, in the system property
 * servicelocator.<service name>; none when it is unset.
 */
package org.zaldatix.sequoia.servicelocator;

import java.util.ArrayList;
import java.util.List;

public class ServiceLocator {

    public List<String> blockingGetAllHostsByService(String serviceName) {
        List<String> hosts = new ArrayList<String>();
        String list = System.getProperty("servicelocator." + serviceName);
        if (list != null) {
            for (String host : list.split(",")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
        }
        return hosts;
    }
}
