package com.vivo.unionsdk.log;

import java.util.ArrayDeque;

/**
 * Keeps the newest {@code limit} entries, dropping the oldest; safe to offer from any thread.
 */
public class BoundedQueue<E> {
    private final ArrayDeque<E> entries = new ArrayDeque<>();
    private final int limit;

    public BoundedQueue(int limit) {
        this.limit = limit;
    }

    public synchronized void offer(E entry) {
        // ArrayDeque refuses null entries, so offering null throws.
        entries.offer(entry);
        // With a limit of 0, every entry is dropped as soon as it is offered.
        while (entries.size() > limit) {
            entries.poll();
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    @Override
    public synchronized String toString() {
        return entries.toString();
    }
}
