package com.mellano.voicerec;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the Apache HTTP classes the app ships: Android 15 gives an app
 * none of its own (the org.apache.http.legacy library only when the manifest asks for it, and this
 * one does not), but Robolectric's android-all jar holds a few of them (old hostname verifiers, socket
 * factories, params) and would hand those to the app before its HttpClient 4.5's, which then fails
 * (the EWS client's SSL socket factory, NoSuchFieldError INSTANCE). With this runner the app's
 * org.apache.http classes come from its own libraries on the class path, which must come before
 * android-all there.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // a class named too, since Robolectric tells its sandboxes apart by classes, not packages:
                // without it a test class of the plain runner run before would hand over its sandbox
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
