/*
 * Keeps a hashtable whose entries expire. Put stamps each key's time in putTimes, and put, get and
 * containsKey first call collect, which drops from both maps every entry at least collectMillis
 * old. The overridden methods are synchronized, so putTimes is guarded by the table's own lock.
 */
package so.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Hashtable whose entries are dropped once they are older than the collect time (by default they
 * never expire).
 */
public class TimedHashtable<K, V> extends Hashtable<K, V> {

    private static final long serialVersionUID = 1L;

    private final Map<Object, Long> putTimes = new HashMap<Object, Long>();

    private long collectMillis = Long.MAX_VALUE;

    public TimedHashtable(int initialCapacity) {
        super(initialCapacity);
    }

    public synchronized void setDefaultCollectTimeMinutes(long minutes) {
        // For example, five minutes gives 300000 ms.
        collectMillis = minutes * 60000L;
    }

    @Override
    public synchronized V put(K key, V value) {
        collect();
        // Putting a key again resets its time, so an entry's age counts from its last put.
        putTimes.put(key, System.currentTimeMillis());
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        collect();
        return super.get(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        collect();
        return super.containsKey(key);
    }

    @Override
    public synchronized V remove(Object key) {
        putTimes.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        putTimes.clear();
        super.clear();
    }

    private void collect() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Object, Long>> it = putTimes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Long> e = it.next();
            if (now - e.getValue() >= collectMillis) {
                it.remove();
                // Calls super.remove, not the override: the override would also remove from
                // putTimes while its iterator is open, and the next it.next() would throw
                // ConcurrentModificationException.
                super.remove(e.getKey());
            }
        }
    }
}
