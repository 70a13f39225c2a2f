package dalrilio.smartpuck.activities;

import android.app.Application;
import android.content.Context;

/**
 * The application, which keeps its context for code that has no activity at hand.
 */
public class SPApplication extends Application {

    /**
     * Null until onCreate runs; after that it holds the application context, which outlives every
     * activity.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
