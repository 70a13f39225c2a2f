package com.polidea.rxandroidble.internal.connection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Holds no state, so one shared instance serves every request; the overhead is fetched from the
 * module on each get call.
 */
public final class ConnectionModule_GattWriteMtuOverheadFactory
    implements Factory<Integer> {
  private static final ConnectionModule_GattWriteMtuOverheadFactory INSTANCE =
      new ConnectionModule_GattWriteMtuOverheadFactory();

  @Override
  public Integer get() {
    // Boxes the int into an Integer; the null check can never fail for a primitive.
    return Preconditions.checkNotNull(
        ConnectionModule.gattWriteMtuOverhead(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Integer> create() {
    return INSTANCE;
  }

  public static int proxyGattWriteMtuOverhead() {
    return ConnectionModule.gattWriteMtuOverhead();
  }
}
