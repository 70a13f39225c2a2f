package com.polidea.rxandroidble.internal.radio;

import dagger.internal.Factory;

import javax.inject.Provider;

import rx.Scheduler;

/**
 * Dagger factory that builds a new radio on every get(), using the scheduler supplied at that
 * moment.
 */
public final class RxBleRadioImpl_Factory implements Factory<RxBleRadioImpl> {
    private final Provider<Scheduler> callbackSchedulerProvider;

    public RxBleRadioImpl_Factory(Provider<Scheduler> callbackSchedulerProvider) {
        // Checked only when assertions are enabled; otherwise a null provider fails later inside
        // get().
        assert callbackSchedulerProvider != null;
        this.callbackSchedulerProvider = callbackSchedulerProvider;
    }

    @Override
    public RxBleRadioImpl get() {
        return new RxBleRadioImpl(this.callbackSchedulerProvider.get());
    }

    public static Factory<RxBleRadioImpl> create(Provider<Scheduler> callbackSchedulerProvider) {
        return new RxBleRadioImpl_Factory(callbackSchedulerProvider);
    }
}
