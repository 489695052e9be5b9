/*
 * Stand-in for the service locator library's ServiceIdentity, which can't be had.
 * It answers from system properties: serviceidentity.service, serviceidentity.environment
 * and serviceidentity.hostname (else this machine's host name).
 */
package org.zaldatix.sequoia.servicelocator;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServiceIdentity {

    public static String getMyService() {
        return System.getProperty("serviceidentity.service");
    }

    public static String getMyEnvironment() {
        return System.getProperty("serviceidentity.environment");
    }

    public static String getMyHostname() {
        String hostname = System.getProperty("serviceidentity.hostname");
        if (hostname != null) {
            return hostname;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
