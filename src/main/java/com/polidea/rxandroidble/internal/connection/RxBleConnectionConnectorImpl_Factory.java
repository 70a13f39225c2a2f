package com.polidea.rxandroidble.internal.connection;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleAdapterStateObservable;
import com.polidea.rxandroidble.internal.RxBleRadio;
import com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper;

import dagger.internal.Factory;

import javax.inject.Provider;

import rx.Observable;

/**
 * Each get call builds a new connector and pulls fresh values from all five providers, so any
 * sharing between calls depends on how those providers are scoped.
 */
public final class RxBleConnectionConnectorImpl_Factory
    implements Factory<RxBleConnectionConnectorImpl> {
  private final Provider<BluetoothDevice> bluetoothDeviceProvider;
  private final Provider<RxBleRadio> rxBleRadioProvider;
  private final Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider;
  private final Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider;
  private final Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider;

  public RxBleConnectionConnectorImpl_Factory(
      Provider<BluetoothDevice> bluetoothDeviceProvider,
      Provider<RxBleRadio> rxBleRadioProvider,
      Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider,
      Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider,
      Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider) {
    // These asserts only run when assertions are enabled, so a null provider otherwise surfaces as
    // NullPointerException on the first get call.
    assert bluetoothDeviceProvider != null;
    this.bluetoothDeviceProvider = bluetoothDeviceProvider;
    assert rxBleRadioProvider != null;
    this.rxBleRadioProvider = rxBleRadioProvider;
    assert rxBleAdapterWrapperProvider != null;
    this.rxBleAdapterWrapperProvider = rxBleAdapterWrapperProvider;
    assert adapterStateObservableProvider != null;
    this.adapterStateObservableProvider = adapterStateObservableProvider;
    assert connectionComponentBuilderProvider != null;
    this.connectionComponentBuilderProvider = connectionComponentBuilderProvider;
  }

  @Override
  public RxBleConnectionConnectorImpl get() {
    // Arguments must stay in the connector constructor's parameter order; two providers of the
    // same type would compile if swapped.
    return new RxBleConnectionConnectorImpl(
        bluetoothDeviceProvider.get(),
        rxBleRadioProvider.get(),
        rxBleAdapterWrapperProvider.get(),
        adapterStateObservableProvider.get(),
        connectionComponentBuilderProvider.get());
  }

  /**
   * Returns a new factory each call; it does not reuse instances or check the providers beyond the
   * constructor asserts.
   */
  public static Factory<RxBleConnectionConnectorImpl> create(
      Provider<BluetoothDevice> bluetoothDeviceProvider,
      Provider<RxBleRadio> rxBleRadioProvider,
      Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider,
      Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider,
      Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider) {
    return new RxBleConnectionConnectorImpl_Factory(
        bluetoothDeviceProvider,
        rxBleRadioProvider,
        rxBleAdapterWrapperProvider,
        adapterStateObservableProvider,
        connectionComponentBuilderProvider);
  }
}
