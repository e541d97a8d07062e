/*
 * Stand-in for what a device's system gives an app (stubs/): the Application that
 * robolectric.properties names, installing the stand-in AndroidKeyStore before the SDK's code runs.
 */
package stubs;

import android.app.Application;

public class StubApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
