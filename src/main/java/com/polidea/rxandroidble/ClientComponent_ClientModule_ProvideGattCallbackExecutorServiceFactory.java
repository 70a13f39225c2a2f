package com.polidea.rxandroidble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

/**
 * Holds no state, so one shared instance serves every caller.
 */
public final class ClientComponent_ClientModule_ProvideGattCallbackExecutorServiceFactory implements Factory<ExecutorService> {
  private static final ClientComponent_ClientModule_ProvideGattCallbackExecutorServiceFactory INSTANCE = new ClientComponent_ClientModule_ProvideGattCallbackExecutorServiceFactory();

  public static Factory<ExecutorService> create() {
    return INSTANCE;
  }

  /** Proxies {@link ClientComponent.ClientModule#provideGattCallbackExecutorService()}. */
  public static ExecutorService proxyProvideGattCallbackExecutorService() {
    return ClientComponent.ClientModule.provideGattCallbackExecutorService();
  }

  @Override
  public ExecutorService get() {
    // Calls the module on every get() and caches nothing. A null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        ClientComponent.ClientModule.provideGattCallbackExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
