package com.polidea.rxandroidble.internal.connection;

import android.bluetooth.BluetoothGatt;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds a new BluetoothGatt lookup on every get call and keeps no cached result between calls.
 */
public final class ConnectionModule_ProvideBluetoothGattFactory
    implements Factory<BluetoothGatt> {
  private final Provider<BluetoothGattProvider> bluetoothGattProvider;

  public ConnectionModule_ProvideBluetoothGattFactory(
      Provider<BluetoothGattProvider> bluetoothGattProvider) {
    // Only checked when assertions are enabled; otherwise a null provider fails later, at the
    // first get call.
    assert bluetoothGattProvider != null;
    this.bluetoothGattProvider = bluetoothGattProvider;
  }

  @Override
  public BluetoothGatt get() {
    // A null from the module method throws NullPointerException here rather than handing null to
    // the injection site.
    return Preconditions.checkNotNull(
        ConnectionModule.provideBluetoothGatt(bluetoothGattProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BluetoothGatt> create(
      Provider<BluetoothGattProvider> bluetoothGattProvider) {
    return new ConnectionModule_ProvideBluetoothGattFactory(bluetoothGattProvider);
  }

  /** Proxies {@link ConnectionModule#provideBluetoothGatt(BluetoothGattProvider)}. */
  public static BluetoothGatt proxyProvideBluetoothGatt(
      BluetoothGattProvider bluetoothGattProvider) {
    // Unlike get, this path skips the null check and returns whatever the module gives.
    return ConnectionModule.provideBluetoothGatt(bluetoothGattProvider);
  }
}
