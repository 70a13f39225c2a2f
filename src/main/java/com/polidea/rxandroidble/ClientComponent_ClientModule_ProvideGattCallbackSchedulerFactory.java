package com.polidea.rxandroidble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import rx.Scheduler;

/**
 * Depends only on the executor provider, so the scheduler is built on whatever executor that
 * provider hands out.
 */
public final class ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory implements Factory<Scheduler> {
  private final Provider<ExecutorService> executorServiceProvider;

  public ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory(
      Provider<ExecutorService> executorServiceProvider) {
    // Runs only when assertions are enabled. Otherwise a null provider fails later, in get().
    assert executorServiceProvider != null;
    this.executorServiceProvider = executorServiceProvider;
  }

  public static Factory<Scheduler> create(Provider<ExecutorService> executorServiceProvider) {
    return new ClientComponent_ClientModule_ProvideGattCallbackSchedulerFactory(executorServiceProvider);
  }

  /** Proxies {@link ClientComponent.ClientModule#provideGattCallbackScheduler(ExecutorService)}. */
  public static Scheduler proxyProvideGattCallbackScheduler(ExecutorService executorService) {
    return ClientComponent.ClientModule.provideGattCallbackScheduler(executorService);
  }

  @Override
  public Scheduler get() {
    // Asks the provider for the executor each time and builds a new scheduler from it on every
    // call. A null result throws NullPointerException.
    return Preconditions.checkNotNull(
        ClientComponent.ClientModule.provideGattCallbackScheduler(executorServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
