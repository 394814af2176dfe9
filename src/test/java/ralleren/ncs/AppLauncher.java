/*
 * Runs the whole app inside Robolectric for manual use. It loads a properties file into the
 * default preferences and the Android ID, then runs CabDispatch.onCreate again so AVL_Service
 * picks them up. It registers the real BackSeatService for binding and creates TaxiPlexer. It then
 * pumps the main looper for a set time, printing the screen text and each toast to stdout. The
 * tests reuse its static helpers: startBackSeatService for binding, screenText for reading the
 * three views and runMainLooperUntil for waiting.
 */
package ralleren.ncs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ralleren.hcc.R;
import ralleren.ncs.itc.backseat.BackSeatService;

/**
 * The launcher's part, with Robolectric as the Android host. Not a test (surefire's default
 * includes skip it): mvn -o test -Dtest=AppLauncher -Dlaunch.settings=stubs/device.properties
 * -Dlaunch.seconds=60. Loads the device's stored settings into the app's preferences, starts the
 * Application with them, makes the real BackSeatService bindable, starts the main screen and runs
 * the main looper, printing each change of what the screen shows and each toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Properties settings = new Properties();
        // The path comes from -Dlaunch.settings and resolves against the working directory; a
        // missing file throws and ends the run.
        try (InputStream in = new FileInputStream(System.getProperty("launch.settings", "stubs/device.properties"))) {
            settings.load(in);
        }
        CabDispatch app = (CabDispatch) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Every property is stored as a string preference; DeviceID is also copied into
        // Settings.Secure below.
        for (String key : settings.stringPropertyNames())
            editor.putString(key, settings.getProperty(key));
        // commit writes synchronously, so the onCreate below reads the new values.
        editor.commit();
        // This must come before app.onCreate, which copies ANDROID_ID into AVL_Service.deviceID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, settings.getProperty("DeviceID"));
        // Robolectric made the Application before the settings were stored: start it again with them.
        app.onCreate();
        // The binder must be registered before the screen is created, because TaxiPlexer.onCreate
        // calls bindService.
        startBackSeatService(app);
        // Only onCreate runs here, so the watchers below are attached before start and resume.
        ActivityController<TaxiPlexer> controller = Robolectric.buildActivity(TaxiPlexer.class).create();
        final TaxiPlexer screen = controller.get();
        TextWatcher printer = new TextWatcher() {
            // The last printed screen text. A line prints only when the joined text of all three
            // views changes, so setting a view to its current text prints nothing.
            private String shown = "";

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                // The Editable argument is ignored and all three views are reread, so one watcher
                // serves all of them and can be called with null.
                if (!screenText(screen).equals(shown)) {
                    shown = screenText(screen);
                    // Continuation lines get "       | " so that a multi-line screen stays aligned
                    // under "SCREEN | ".
                    System.out.println("SCREEN | " + shown.replace("\n", "\n       | "));
                }
            }
        };
        // Prints the state onCreate drew before the watcher was attached.
        printer.afterTextChanged(null);
        for (int id : new int[]{R.id.backSeatStatus, R.id.backSeatMessage, R.id.backOfficeResponse})
            ((TextView) screen.findViewById(id)).addTextChangedListener(printer);
        controller.start().postCreate(null).resume().visible();
        // -Dlaunch.seconds, default 60, converted to milliseconds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 60);
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            // Idling runs whatever other threads posted to the main looper, such as the service's
            // screen updates.
            shadowOf(Looper.getMainLooper()).idle();
            // When two toasts appear within one 100 ms round, only the later text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("TOAST  | " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(100);
        }
    }

    /** Does the system's part of binding: the real service, created, answers bindService. */
    public static ServiceController<BackSeatService> startBackSeatService(CabDispatch app) {
        // create() runs the service's onCreate. Its onBind result is then registered for the
        // component, so TaxiPlexer's bindService receives it. The controller is returned so that
        // callers can destroy the service.
        ServiceController<BackSeatService> controller = Robolectric.buildService(BackSeatService.class).create();
        Intent intent = new Intent(app, BackSeatService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackSeatService.class), controller.get().onBind(intent));
        return controller;
    }

    public static String screenText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.backSeatStatus)).getText() + "\n"
                + ((TextView) screen.findViewById(R.id.backSeatMessage)).getText() + "\n"
                + ((TextView) screen.findViewById(R.id.backOfficeResponse)).getText();
    }

    /** Runs the main looper, where Volley and the screen deliver, until the condition holds. */
    public static void runMainLooperUntil(Callable<Boolean> condition) throws Exception {
        // There is a 15-second limit; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the first idle, so a condition that already holds
        // returns without running the looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
