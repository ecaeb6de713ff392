package com.talvazo.enterprise.appserv.deployment.resourcewatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls its watched paths: each run compares their existence, modification time and size (a
 * directory's own, not its content's) with the previous run and tells the listeners what was
 * CREATED, MODIFIED or DELETED since. A path's state is taken when it is added, so an existing
 * path is not reported as created.
 */
public class ResourceWatcher implements Runnable {

    /**
     * Maps each path to {modification time, size}, or to null while the path is missing. Insertion
     * order sets the order of the events.
     */
    private final Map<String, long[]> watched = new LinkedHashMap<String, long[]>();
    /**
     * Copy-on-write, so listeners can be added while run() is calling them.
     */
    private final List<ResourceListener> listeners = new CopyOnWriteArrayList<ResourceListener>();

    public void addListener(ResourceListener listener) {
        listeners.add(listener);
    }

    public void addWatch(File file) {
        addWatch(file.getAbsolutePath());
    }

    /**
     * A path already watched keeps its state, so adding it again reports nothing.
     */
    public synchronized void addWatch(String path) {
        if (!watched.containsKey(path)) {
            watched.put(path, state(path));
        }
    }

    public synchronized void removeWatch(String path) {
        watched.remove(path);
    }

    @Override
    public void run() {
        List<ResourceChangeEvent> events = new ArrayList<ResourceChangeEvent>();
        // Listeners are called after the lock is released, so addWatch and removeWatch do not wait
        // on them.
        synchronized (this) {
            for (Map.Entry<String, long[]> entry : watched.entrySet()) {
                long[] before = entry.getValue();
                long[] now = state(entry.getKey());
                if (before == null && now != null) {
                    events.add(new ResourceChangeEvent(ResourceEventType.CREATED, entry.getKey()));
                } else if (before != null && now == null) {
                    events.add(new ResourceChangeEvent(ResourceEventType.DELETED, entry.getKey()));
                } else if (before != null && (before[0] != now[0] || before[1] != now[1])) {
                    events.add(new ResourceChangeEvent(ResourceEventType.MODIFIED, entry.getKey()));
                }
                // The state is updated even when there is no event, so each change is reported
                // once.
                entry.setValue(now);
            }
        }
        if (!events.isEmpty()) {
            for (ResourceListener listener : listeners) {
                listener.resourceModified(events);
            }
        }
    }

    /** Modification time and size, or null if the path does not exist. */
    private static long[] state(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        // A directory's size counts as 0, so only its own modification time matters.
        return new long[] {file.lastModified(), file.isDirectory() ? 0 : file.length()};
    }
}
