package org.zaldatix.sequoia.config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Not public api.
 * A short-lived cache of values retrieved from Zookeeper.
 */
class Cache {
    /**
     * Entries stay at least this long. The cleaner runs this many milliseconds after it is
     * scheduled, so an entry can live up to about twice this before removal.
     */
    private static final int     TIME_TO_LIVE_MILLIS  = 1000;
    private static final boolean IS_DAEMON_THREAD     = true;

    /**
     * One record per setValue call. The same key may appear several times in the list.
     */
    private static class Pair {
        final String key;
        final long   whenAdded;
        
        public Pair(String key, long now) {
            this.key       = key;
            this.whenAdded = now;
        }
    }
    
    private ConcurrentHashMap<String, String> map   = new ConcurrentHashMap<String, String>();
    /**
     * Kept in insertion order, so the oldest Pair is always at the head. Guarded by synchronizing
     * on the list itself.
     */
    private List<Pair>                        list  = new LinkedList<Pair>();
    /**
     * Daemon thread, so a pending cleaner never keeps the JVM from exiting.
     */
    private Timer                             timer = 
        new Timer("org.zaldatix.sequoia.config.Cache: cleaner", IS_DAEMON_THREAD);
    
    /**
     * Retrieves the value for the specified name from the cache,
     * or returns null if the name is not in the cache.
     * @param name the particular property name to lookup. Must be a valid
     *             zookeeper path string!
     * @return the cached value, or null
     */
    String getValue(String name) {
        return map.get(name);
    }
    
    /**
     * Sets the specified name to the specified value.
     * @param name  the particular property name to lookup. Must be a valid
     *              zookeeper path string!
     * @param value the value to set 
     */
    void setValue(String name, String value) {
        int listSize;
        //list add/size in a sync block so no other thread in the list add block 
        //sees the list size just before the cleaner executes a remove
        synchronized(list) {
            list.add(new Pair(name, System.currentTimeMillis()));
            listSize = list.size();
        }
        map.put(name, value);
        if (listSize == 1) {
            //schedule cleaner whenever the list was empty before the add
            scheduleCleaner();
        }
    }
    
    /**
     * Remove the specified name from the cache 
     * @param name the particular property name to clear. Must be a valid
     *             zookeeper path string!
     */
    void remove(String name) {
        while (map.remove(name) != null) {
            //remove from the cache until no mapping is left
        }  
    }

    private void scheduleCleaner() {
        timer.schedule(new TimerTask() {
            public void run() {
                clean();
            }
        }, TIME_TO_LIVE_MILLIS);
    }
    
    /**
     * Drops expired Pairs from the head and stops at the first young one. For example, an entry
     * added at t=1000 is kept at t=1999 (interval 999) and dropped at t=2000. An interval of 0 or
     * less is treated as expired.
     */
    private void clean() {
        List<String> toBeCleaned = new ArrayList<String>();
        int listSize;
        
        synchronized(list) {
            long now = System.currentTimeMillis();
            while ((listSize = list.size()) > 0) {
                Pair pair = list.get(0);
                long interval = now - pair.whenAdded;
                if (interval > 0 && interval < TIME_TO_LIVE_MILLIS) {
                    break;
                }
                //okay to remove this from the list
                list.remove(0);
                toBeCleaned.add(pair.key);        
            }   
        }
        // Map removal happens outside the lock so setValue callers are not held up.
        for (String k: toBeCleaned) {
            map.remove(k);
        }
        // Whatever remains is younger than the lifetime, so another pass is needed. An empty list
        // schedules nothing until the next setValue.
        if (listSize > 0) {
            scheduleCleaner();
        }
    }
}
