package org.zaldatix.sequoia.config;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.zaldatix.sequoia.structuredlogging.DestinationCategory;
import org.zaldatix.sequoia.structuredlogging.IStructuredLogger;
import org.zaldatix.sequoia.structuredlogging.OriginCategory;
import org.zaldatix.sequoia.structuredlogging.StructuredLoggerFactory;

/**
 * Reads config from zookeeper, with initial values set by ConfigInitializer.
 * Values read from zookeeper are kept in a short-lived cache.
 * 
 * Current implementation only supports literal string configs (no references).
 */
class ConfigImpl implements Config {
    private static final IStructuredLogger logger = StructuredLoggerFactory.getLogger(ConfigImpl.class, DestinationCategory.SYSTEM, new OriginCategory("Config"));
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private final ConfigSetter setter; 
    /**
     * Volatile so readers outside the lock see a replacement. It is only ever replaced inside the
     * synchronized connect.
     */
    private volatile CuratorFramework client;
    private final Cache cache;
    
    ConfigImpl() {
        // Passes null because client starts as null, so the identity check in connect lets the
        // first connection through.
        connect(null);
        setter = new Setter();
        cache  = new Cache();
        // Runs last: the setter writes through setValue, which needs both the client and the
        // cache.
        ConfigInitializer.setInitialValues(setter);
    }
    
    /**
     * Connect to zookeeper, replacing the failed client unless another thread already has
     */
    private synchronized void connect(CuratorFramework failed) {
        // Several threads failing on the same client produce only one new client. Later callers
        // see it has already been replaced.
        if (this.client != failed) {
            return;
        }
        String             configSpecifier = Zookeeper.getConfigSpec();
        // Curator retry: 1000 ms base sleep, at most 5 retries, each sleep capped at 5000 ms.
        RetryPolicy        retryPolicy     = new ExponentialBackoffRetry(1000, 5, 5000);
        
        CuratorFramework client = CuratorFrameworkFactory.newClient(configSpecifier, retryPolicy);
        client.start();
        this.client = client;   //other threads only ever see a started client
        if (failed != null) {
            failed.close();         //close the old client
        }
    }
    
    /**
     * Get the value of the specified property, or return null if the property
     * is not defined.
     */
    public String getValue(String key) {
        // A cache hit skips ZooKeeper, so a value written elsewhere can be stale for up to the
        // cache lifetime.
        String value = cache.getValue(key);
        if (value != null) {
            return value;
        }
        // Three attempts, with a reconnect after each connection failure. Only connection errors
        // are retried.
        for (int i = 0; i < 3; i++) {
            // Local copy so connect receives exactly the client that failed, not one another
            // thread already installed.
            CuratorFramework client = this.client;
            try {
                value = new String(client.getData().forPath(key), UTF8_CHARSET);
            } catch (KeeperException.ConnectionLossException | IllegalStateException e) {
                //retry zookeeper connection; a client closed by another thread's reconnect is stopped
                connect(client);
                continue;
            } catch (KeeperException.NoNodeException e) {
                // A missing node is not cached, so each later lookup asks ZooKeeper again.
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (value != null) {
                cache.setValue(key, value);
            }
            return value;
        }
        logger.error("unable to maintain connection to zookeeper");
        throw new NoZookeeperServersException();  //zookeeper connection could not be maintained after 3 retries
    }
    
    /**
     * No cache and no reconnect retry here. A missing parent yields an empty list, not an
     * exception.
     */
    public List<String> getChildKeys(String parentKey) {
        try {
            return client.getChildren().forPath(parentKey);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Iterate across the paths in the tree under the root key.
     */
    public Iterator<String> iterator(String root) {
        return ConfigUtil.iterator(this, root);
    }
    
    /**
     * Iterate across all paths in Zookeeper.
     */
    public Iterator<String> iterator() {
        return iterator("/");
    }
    
    ConfigSetter getSetter() {
        return setter;
    }
    
    private void setValue(String key, String value) {
        try {
            // Parents are created as needed, so "/zk/a/x" can be set before "/zk" or "/zk/a"
            // exist.
            if (client.checkExists().forPath(key) == null) {
                client.create()
                       .creatingParentsIfNeeded()
                       .forPath(key);
            }
            client.setData().forPath(key, value.getBytes(UTF8_CHARSET));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The cache is updated only after the ZooKeeper write succeeds.
        cache.setValue(key, value);
    }
    
    private void remove(String key) {
        try {
            if (client.checkExists().forPath(key) != null) {
                client.delete().forPath(key);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The cache is cleared even when the node did not exist.
        cache.remove(key);
    }
    
    /**
     * The only write path handed out; it forwards to the private methods of the enclosing
     * instance.
     */
    private class Setter implements ConfigSetter {
        @Override
        public void setValue(String name, String value) {
            ConfigImpl.this.setValue(name, value);
        }

        @Override
        public void remove(String name) {
            ConfigImpl.this.remove(name);
        }
    }
}
