package com.polidea.rxandroidble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import rx.Scheduler;

/**
 * Stateless, so create() always returns the same instance.
 */
public final class ClientComponent_ClientModule_ProvideMainThreadSchedulerFactory implements Factory<Scheduler> {
  private static final ClientComponent_ClientModule_ProvideMainThreadSchedulerFactory INSTANCE = new ClientComponent_ClientModule_ProvideMainThreadSchedulerFactory();

  public static Factory<Scheduler> create() {
    return INSTANCE;
  }

  /** Proxies {@link ClientComponent.ClientModule#provideMainThreadScheduler()}. */
  public static Scheduler proxyProvideMainThreadScheduler() {
    return ClientComponent.ClientModule.provideMainThreadScheduler();
  }

  @Override
  public Scheduler get() {
    // The module is called on each get() and nothing is cached here. A null scheduler throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        ClientComponent.ClientModule.provideMainThreadScheduler(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
