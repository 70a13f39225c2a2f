package com.polidea.rxandroidble.internal.radio;

import android.support.annotation.NonNull;

import com.polidea.rxandroidble.internal.operations.Operation;

import java.util.concurrent.atomic.AtomicLong;

import rx.Emitter;
import rx.Scheduler;
import rx.Subscription;

/**
 * Queue entry pairing an operation with the emitter that receives its results; ordering is by
 * operation priority, then by creation order.
 */
class FIFORunnableEntry<T> implements Comparable<FIFORunnableEntry> {

    private static final AtomicLong SEQUENCE = new AtomicLong(0);
    final Operation<T> operation;
    final rx.Emitter<T> emitter;
    private final long seqNum;

    FIFORunnableEntry(
            Operation<T> operation, Emitter<T> emitter) {
        // Numbers are taken from one static counter, so entries created earlier always get a
        // smaller number, across all queues.
        seqNum = SEQUENCE.getAndIncrement();
        this.operation = operation;

        this.emitter = emitter;
    }

    @Override
    public int compareTo(@NonNull FIFORunnableEntry o) {
        int priorityResult = operation.compareTo(o.operation);

        // If same priority and different operation instances, order by sequence number (FIFO mode).
        // Otherwise the priority comparison result is used.
        if (priorityResult == 0 && o.operation != operation) {
            // Never returns 0 for distinct operations, so equal-priority entries keep insertion
            // order instead of an arbitrary heap order.
            return seqNum >= o.seqNum ? 1 : -1;
        } else {
            return priorityResult;
        }
    }

    public Subscription run(
            RadioSemaphore radioSemaphore,
            Scheduler callbackScheduler
    ) {
        // Subscribing and unsubscribing both happen on the callback scheduler; the emitter
        // receives every event of the operation.
        return operation
                .run(radioSemaphore)
                .subscribeOn(callbackScheduler)
                .unsubscribeOn(callbackScheduler)
                .subscribe(emitter);
    }
}
