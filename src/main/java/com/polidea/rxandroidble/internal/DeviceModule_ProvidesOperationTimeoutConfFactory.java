/*
 * Dagger factory that supplies a TimeoutConfiguration. Each get() asks the provider for a fresh
 * Scheduler and passes it to DeviceModule.providesOperationTimeoutConf, with no caching at this
 * level.
 */
package com.polidea.rxandroidble.internal;

import com.polidea.rxandroidble.internal.operations.TimeoutConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import rx.Scheduler;

public final class DeviceModule_ProvidesOperationTimeoutConfFactory implements Factory<TimeoutConfiguration> {
  private final Provider<Scheduler> timeoutSchedulerProvider;

  public DeviceModule_ProvidesOperationTimeoutConfFactory(
      Provider<Scheduler> timeoutSchedulerProvider) {
    // This check runs only when JVM assertions are enabled; otherwise a null provider fails later,
    // inside get().
    assert timeoutSchedulerProvider != null;
    this.timeoutSchedulerProvider = timeoutSchedulerProvider;
  }

  public static Factory<TimeoutConfiguration> create(Provider<Scheduler> timeoutSchedulerProvider) {
    return new DeviceModule_ProvidesOperationTimeoutConfFactory(timeoutSchedulerProvider);
  }

  /** Proxies {@link DeviceModule#providesOperationTimeoutConf(Scheduler)}. */
  public static TimeoutConfiguration proxyProvidesOperationTimeoutConf(Scheduler scheduler) {
    return DeviceModule.providesOperationTimeoutConf(scheduler);
  }

  @Override
  public TimeoutConfiguration get() {
    // A null result from the module method raises a NullPointerException carrying this message
    // instead of being returned.
    return Preconditions.checkNotNull(
        DeviceModule.providesOperationTimeoutConf(timeoutSchedulerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
