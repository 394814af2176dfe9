/*
 * Runs once per process, before any screen or service. It keeps the application context in a
 * static for code that has no context of its own. It then loads the preferences, Android ID and
 * stored map-service credentials into AVL_Service and initializes SquareSdk.
 */
package ralleren.ncs;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ralleren.ncs.classes.SquareSdk;

/**
 * The app's Application: gives AVL_Service its values from the stored preferences at start.
 */
public class CabDispatch extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AVL_Service.pref = PreferenceManager.getDefaultSharedPreferences(this);
        AVL_Service.deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // These are read only here, so later changes to the stored preferences reach AVL_Service
        // only when onCreate runs again; that is why AppLauncher calls it a second time.
        AVL_Service.ITCMapServiceUserName = AVL_Service.pref.getString("ITCMapServiceUserName", "");
        AVL_Service.ITCMapServicePassword = AVL_Service.pref.getString("ITCMapServicePassword", "");
        SquareSdk.initialize(this);
    }
}
