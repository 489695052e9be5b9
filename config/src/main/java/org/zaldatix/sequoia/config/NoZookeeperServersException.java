package org.zaldatix.sequoia.config;

/**
 * Thrown when an attempt was made to read a property from Zookeeper 
 * and the config lib could not maintain a Zookeeper connection.  
 */
public class NoZookeeperServersException 
    extends RuntimeException 
{
}
