/*
 * Keeps stateful entries in Redis, reached through a session service looked up by session manager
 * id, and holds the entries checked out on this server in a local map. Each value is wrapped in a
 * serializable CacheEntry that carries its state, last access time and time-out; that wrapper is
 * serialized as the stored value. The Redis key is the configured session prefix followed by the
 * serialized key. A caller adds or checks out an entry, uses it, then either checks it in, which
 * writes it back as AVAILABLE, or removes it, which deletes it from Redis. CacheEntry accessors
 * require the entry's lock, so every method locks an entry before reading or changing it.
 */
package com.talvazo.enterprise.ejb.core.stateful;

import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.EJBSessionConfigUtils;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisSessionServiceManagerFactory;
import com.talvazo.enterprise.ejb.core.ivm.EjbObjectInputStream;
import com.talvazo.enterprise.ejb.util.Duration;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.logger.Logger;
import com.talvazo.enterprise.logger.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DistributionCache<K, V> {

    public static final Logger logger = LoggerFactory.getLogger(LogCategory.SERVER.getName());
    private Cache.CacheListener<V> listener;
    /**
     * Entries checked out on this server, by key. A key's presence here makes checkOut refuse it,
     * and checkIn and remove look here first.
     */
    private final ConcurrentHashMap<K, CacheEntry> checkedOutEntries = new ConcurrentHashMap<>();

    /**
     * Lifecycle state stored inside each CacheEntry; checkOut and checkIn branch on it, and only
     * AVAILABLE and PASSIVATED entries can be checked out.
     */
    private enum EntryState {

        AVAILABLE, CHECKED_OUT, PASSIVATED, REMOVED
    }

    /**
     * Cache time-out in seconds. It is passed to Redis on save and update and to each new
     * CacheEntry; -1 is the value when no time-out is given.
     */
    private int timeOut = -1;

    public DistributionCache() {

    }

    public DistributionCache(
            Cache.CacheListener<V> listener,
            Duration timeOut) {
        this.listener = listener;
        // The Duration is converted to seconds and cast to int.
        this.timeOut = (int) timeOut.getTime(TimeUnit.SECONDS);
    }

    public synchronized Cache.CacheListener<V> getListener() {
        return listener;
    }

    public synchronized void setListener(Cache.CacheListener<V> listener) {
        this.listener = listener;
    }

    public synchronized long getTimeOut() {
        return timeOut;
    }

    /**
     * Parses a time string into seconds, using defaultTU when the parsed Duration has no unit;
     * setTimeOut passes minutes, so a Duration of 5 with no unit gives 300 seconds.
     */
    private static int seconds(String durationValue, TimeUnit defaultTU) {
        final Duration duration = new Duration(durationValue.trim());
        if (duration.getUnit() == null) {
            duration.setUnit(defaultTU);
        }
        return (int) duration.getUnit().toSeconds(duration.getTime());
    }

    public synchronized void setTimeOut(String timeOut) {
        this.timeOut = seconds(timeOut, TimeUnit.MINUTES);
    }


    /**
     * Stores a new entry both locally and in Redis, already CHECKED_OUT, so the caller holds it
     * until checkIn. Any failure, including serialization of a non-serializable value, is wrapped
     * in IllegalStateException.
     */
    public void add(String sessionManagerId, K key, V value) {

        try {
            // getTimeOut gives seconds, which CacheEntry turns into milliseconds. The Redis copy
            // is written in this CHECKED_OUT state, so a checkOut that loads it throws until
            // checkIn rewrites it as AVAILABLE.
            CacheEntry cacheEntry = new CacheEntry(value, EntryState.CHECKED_OUT, getTimeOut());
            // The lock is transient and plays no part in serialization; it is set so that the
            // locked accessors work on the local copy.
            cacheEntry.setLock(new ReentrantLock());

            checkedOutEntries.put(key, cacheEntry);

            // The Redis key is the session prefix bytes followed by the Java serialization of the
            // key, so two keys share a Redis key only if they serialize to the same bytes.
            byte[] keyByte = serialize(key, EJBSessionConfigUtils.getEJBSessionPrefix());
            byte[] cacheEntryByte = serialize(cacheEntry);
            RedisSessionServiceManagerFactory.getService(sessionManagerId).saveSession(keyByte, timeOut, cacheEntryByte);

        } catch (Exception ex) {
            throw new IllegalStateException("Failure to add entry " + key + "!", ex);
        }

    }


    /**
     * Loads the entry from Redis and marks it checked out on this server. It returns null when
     * Redis has no entry or the entry is REMOVED, and throws if the key is already in the local
     * map or the stored state is CHECKED_OUT.
     */
    public V checkOut(String sessionManagerId, K key) throws Exception {
        if(checkedOutEntries.containsKey(key)){
            throw new IllegalStateException("The entry " + key + " is already checked-out!");
        }

        byte[] keyByte = serialize(key, EJBSessionConfigUtils.getEJBSessionPrefix());
        byte[] cacheEntryByte = RedisSessionServiceManagerFactory.getService(sessionManagerId).loadSession(keyByte);
        if (cacheEntryByte == null) {
            return null;
        }

        CacheEntry cacheEntry = (CacheEntry) deserialize(cacheEntryByte);
        // A deserialized entry has no lock because the field is transient, so a fresh lock is set
        // and taken to let the asserting accessors below run.
        cacheEntry.setLock(new ReentrantLock());
        lockEntry(cacheEntry);
        try {

            switch(cacheEntry.getState()) {
                case CHECKED_OUT :
                    throw new IllegalStateException("The entry " + key + " is already checked-out!");
                case REMOVED :
                    // A REMOVED entry is deleted from Redis and reported as absent.
                    RedisSessionServiceManagerFactory.getService(sessionManagerId).deleteSession(keyByte);
                    return null;
            }

            // AVAILABLE and PASSIVATED entries fall through to here. The new state lives only in
            // the local copy; Redis keeps its stored state until checkIn writes the entry back.
            cacheEntry.setState(EntryState.CHECKED_OUT);
            // putIfAbsent catches a second thread that passed the containsKey check for the same
            // key at the same time.
            if (checkedOutEntries.putIfAbsent(key, cacheEntry) != null) {
                throw new IllegalStateException("The entry " + key + " is already checked-out!");
            }
            return (V) cacheEntry.getValue();
        } finally {
            unlockEntry(cacheEntry);
        }
    }

    /**
     * Ends a checkout by taking the entry out of the local map; a key not checked out here is
     * ignored. The entry is then saved to Redis as AVAILABLE with its access time refreshed,
     * unless it is marked REMOVED.
     */
    public void checkIn(String sessionManagerId, K key) {
        CacheEntry entry = checkedOutEntries.remove(key);
        if(entry == null){
            return;
        }

        lockEntry(entry);
        try {

            switch(entry.getState()) {
                case PASSIVATED :
                    // The entry has already left the local map by the time this throws.
                    throw new IllegalStateException("The entry " + key + " is not checked-out");
                case REMOVED :
                    return;
            }

            entry.setState(EntryState.AVAILABLE);
            // Only entries with a positive time-out track access time.
            entry.resetTimeOut();
            try {

                byte[] keyByte = serialize(key, EJBSessionConfigUtils.getEJBSessionPrefix());
                byte[] cacheEntryByte = serialize(entry);
                // The Redis expiry comes from the cache time-out in seconds, not from the entry's
                // own millisecond time-out.
                RedisSessionServiceManagerFactory.getService(sessionManagerId).updateSession(keyByte, timeOut, cacheEntryByte);

            } catch (Exception ioEx) {
                throw new IllegalStateException("Failure to save entry " + key + "!", ioEx);
            }
        } finally {
            unlockEntry(entry);
        }
    }

    /**
     * Deletes the key from Redis in both branches. It returns the value only when the entry was
     * checked out on this server, and null otherwise.
     */
    public V remove(String sessionManagerId, K key) {
        CacheEntry entry = checkedOutEntries.remove(key);
        if (entry == null) {
            // not checked out on this server: its entry is only in Redis
            try {
                byte[] keyByte = serialize(key, EJBSessionConfigUtils.getEJBSessionPrefix());
                RedisSessionServiceManagerFactory.getService(sessionManagerId).deleteSession(keyByte);
            } catch (Exception ioEx) {
                throw new IllegalStateException("Failure to delete entry " + key + "!", ioEx);
            }
            return null;
        }
        lockEntry(entry);
        try {
            entry.setState(EntryState.REMOVED);

            try {
                byte[] keyByte = serialize(key, EJBSessionConfigUtils.getEJBSessionPrefix());
                RedisSessionServiceManagerFactory.getService(sessionManagerId).deleteSession(keyByte);
            } catch (Exception ioEx) {
                throw new IllegalStateException("Failure to delete entry " + key + "!", ioEx);
            }
            return (V) entry.getValue();
        } finally {
            unlockEntry(entry);
        }

    }

    /**
     * Removes every locally checked-out entry whose value matches the filter and marks it REMOVED.
     * Redis copies are left untouched and idMatches is not consulted; the ConcurrentHashMap
     * iterator supports remove while other threads change the map.
     */
    public void removeAll(Cache.CacheFilter<V> filter) {

        Iterator<CacheEntry> iterator = checkedOutEntries.values().iterator();

        while(iterator.hasNext()){
            CacheEntry entry = iterator.next();
            lockEntry(entry);
            try {
                if (filter.matches((V) entry.getValue())) {
                    iterator.remove();
                    entry.setState(EntryState.REMOVED);
                }
            } finally {
                unlockEntry(entry);
            }
        }
    }

    private void lockEntry(CacheEntry cacheEntry) {
        cacheEntry.lock();
    }

    private void unlockEntry(CacheEntry cacheEntry) {
        cacheEntry.unlock();
    }

    /**
     * Serializable wrapper stored in Redis. Its accessors throw unless the current thread holds
     * the lock, so callers must set a lock and call lock first; lock and unlock do nothing while
     * the lock is null.
     */
    private final static class CacheEntry implements Serializable {
        private final Object value;
        private EntryState state;
        private long lastAccess;
        private final long timeOut;
        private transient ReentrantLock lock;

        /**
         * @param timeout the cache's time-out in seconds; the entry keeps it in milliseconds
         */
        private CacheEntry(Object value, EntryState state, long timeout) {
            this.value = value;
            this.state = state;
            // A positive time-out is converted from seconds to milliseconds, so 30 becomes 30000;
            // 0 and negative values are kept as they are.
            long millis = timeout > 0 ? TimeUnit.SECONDS.toMillis(timeout) : timeout;
            // A value implementing Cache.TimeOut replaces the cache time-out with its own non-null
            // Duration, in milliseconds.
            if (value instanceof Cache.TimeOut) {
                final Duration duration = ((Cache.TimeOut) value).getTimeOut();
                timeOut = (duration != null) ? duration.getTime(TimeUnit.MILLISECONDS) : millis;
            } else {
                timeOut = millis;
            }
            this.lastAccess = System.currentTimeMillis();
        }

        public void setLock(ReentrantLock lock) {
            this.lock = lock;
        }

        public void lock(){
            if(lock != null) {
                lock.lock();
            }
        }

        public void unlock(){
            if(lock != null) {
                lock.unlock();
            }
        }

        private Object getValue() {
            assertLockHeld();
            return value;
        }

        private EntryState getState() {
            assertLockHeld();
            return state;
        }

        private void setState(EntryState state) {
            assertLockHeld();
            this.state = state;
        }

        /**
         * A negative time-out never expires and zero is always expired. A positive time-out
         * expires once more than that many milliseconds have passed since lastAccess; for example,
         * 30000 with the last access 31000 ms ago is timed out.
         */
        private boolean isTimedOut() {
            assertLockHeld();
            if (timeOut < 0) {
                return false;
            }
            if (timeOut == 0) {
                return true;
            }

            final long now = System.currentTimeMillis();
            return now - lastAccess > timeOut;
        }

        private void resetTimeOut() {
            assertLockHeld();
            if (timeOut > 0) {
                this.lastAccess = System.currentTimeMillis();
            }
        }

        private void assertLockHeld() {
            // A null lock, as on a freshly deserialized entry, also fails this check.
            if (lock == null || !lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("CacheEntry must be locked");
            }
        }


    }//class CacheEntry


    private static byte[] serialize(Object val) throws IOException {
        return serialize(val, null);
    }

    /**
     * Writes the optional header bytes raw, then a Java object stream for val, into one array. The
     * header lies outside the object stream, so a reader must skip its length first.
     */
    private static byte[] serialize(Object val, byte[] header) throws IOException {

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        if(header != null && header.length > 0){
            bOut.write(header);
        }

        ObjectOutputStream oOut = new ObjectOutputStream(bOut);
        // On a write failure the original exception is rethrown, and any failure from close is
        // attached to it as suppressed.
        Throwable primaryException = null;

        try {
            oOut.writeObject(val);
            oOut.flush();
        } catch (Throwable t) {
            primaryException = t;
            throw t;
        } finally {
            if (oOut != null) {
                if(primaryException != null) {
                    try {
                        oOut.close();
                    } catch (Throwable suppressed) {
                        primaryException.addSuppressed(suppressed);
                    }
                } else {
                    oOut.close();
                }
            }
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        return bOut.toByteArray();
    }

    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        return deserialize(data, -1);
    }

    /**
     * A skipBytes of zero or less skips nothing; the one-argument form passes -1.
     */
    private static Object deserialize(byte[] data, int skipBytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bIn = new ByteArrayInputStream(data);

        if(skipBytes > 0) {
            bIn.skip(skipBytes);
        }

        ObjectInputStream oIn = new EjbObjectInputStream(bIn);

        Throwable primaryException = null;

        try {
            return oIn.readObject();
        } catch (Throwable t) {
            primaryException = t;
            throw t;
        } finally {
            if (oIn != null) {
                if(primaryException != null) {
                    try {
                        oIn.close();
                    } catch (Throwable suppressed) {
                        primaryException.addSuppressed(suppressed);
                    }
                } else {
                    oIn.close();
                }
            }
        }

    }

}
