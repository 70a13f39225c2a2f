package com.polidea.rxandroidble.internal.radio;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Priority queue of entries; take() blocks until an entry is available and yields the
 * highest-priority, oldest one first.
 */
class OperationPriorityFifoBlockingQueue {

    private final PriorityBlockingQueue<FIFORunnableEntry> queue = new PriorityBlockingQueue<>();

    public void add(FIFORunnableEntry entry) {
        queue.add(entry);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Matches by identity, not by compareTo, so only this exact entry is removed; returns false if
     * it was already taken.
     */
    public boolean remove(FIFORunnableEntry element) {
        final Iterator<FIFORunnableEntry> iterator = queue.iterator();
        while (iterator.hasNext()) {
            final FIFORunnableEntry next = iterator.next();
            if (next == element) {
                return queue.remove(next);
            }
        }
        return false;
    }

    public FIFORunnableEntry<?> take() throws InterruptedException {
        return queue.take();
    }
}
