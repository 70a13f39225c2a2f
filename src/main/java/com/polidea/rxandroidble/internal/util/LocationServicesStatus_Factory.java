/*
 * Builds LocationServicesStatus objects for Dagger from five injected providers: two checkers, the
 * device and target SDK levels, and a wear-device flag. The constructor only stores the providers.
 * Every get() pulls a current value from each provider and passes them to the
 * LocationServicesStatus constructor, so nothing is cached between calls.
 */
package com.polidea.rxandroidble.internal.util;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationServicesStatus_Factory implements Factory<LocationServicesStatus> {

    /**
     * Each provider is kept rather than its value, so a value is read only when get() runs.
     */
    private final Provider<CheckerLocationProvider> checkerLocationProvider;
    private final Provider<CheckerLocationPermission> checkerLocationPermissionProvider;
    private final Provider<Integer> deviceSdkProvider;
    private final Provider<Integer> targetSdkProvider;
    private final Provider<Boolean> isAndroidWearProvider;

    public LocationServicesStatus_Factory(
            Provider<CheckerLocationProvider> checkerLocationProvider,
            Provider<CheckerLocationPermission> checkerLocationPermissionProvider,
            Provider<Integer> deviceSdkProvider,
            Provider<Integer> targetSdkProvider,
            Provider<Boolean> isAndroidWearProvider
    ) {
        // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
        // stored as is and throws only at the first get().
        assert checkerLocationProvider != null;
        this.checkerLocationProvider = checkerLocationProvider;
        assert checkerLocationPermissionProvider != null;
        this.checkerLocationPermissionProvider = checkerLocationPermissionProvider;
        assert deviceSdkProvider != null;
        this.deviceSdkProvider = deviceSdkProvider;
        assert targetSdkProvider != null;
        this.targetSdkProvider = targetSdkProvider;
        assert isAndroidWearProvider != null;
        this.isAndroidWearProvider = isAndroidWearProvider;
    }

    @Override
    public LocationServicesStatus get() {
        // Returns a new instance on every call. The argument order must match the
        // LocationServicesStatus constructor, because the two Integer providers could be swapped
        // without any type error.
        return new LocationServicesStatus(
                checkerLocationProvider.get(),
                checkerLocationPermissionProvider.get(),
                deviceSdkProvider.get(),
                targetSdkProvider.get(),
                isAndroidWearProvider.get()
        );
    }

    /**
     * Static entry point taking the same arguments as the constructor, returned typed as the
     * Factory interface.
     */
    public static Factory<LocationServicesStatus> create(
            Provider<CheckerLocationProvider> checkerLocationProvider,
            Provider<CheckerLocationPermission> checkerLocationPermissionProvider,
            Provider<Integer> deviceSdkProvider,
            Provider<Integer> targetSdkProvider,
            Provider<Boolean> isAndroidWearProvider
    ) {
        return new LocationServicesStatus_Factory(
                checkerLocationProvider,
                checkerLocationPermissionProvider,
                deviceSdkProvider,
                targetSdkProvider,
                isAndroidWearProvider
        );
    }
}
