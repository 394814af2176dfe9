/*
 * The base for Robolectric tests. Each test gets a fresh app with vehicle 1234 and device
 * DEVICE-1, the backseat socket already bound on loopback, the real service bound and TaxiPlexer
 * resumed. @Before waits until the screen is a registered listener. @After destroys the service
 * and the screen and resets the service's static listener list and error flag, so no state reaches
 * the next test.
 */
package ralleren.ncs.itc.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.AppLauncher;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.TaxiPlexer;

/**
 * Starts the app as the launcher does, with the backseat socket on 127.0.0.1:4442 so that a peer
 * standing for the backseat can hold 127.0.0.2:4442, and stops the service's threads after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String VEHICLE = "1234";
    protected CabDispatch app;
    protected ServiceController<BackSeatService> service;
    protected ActivityController<TaxiPlexer> controller;
    protected TaxiPlexer screen;

    @Before
    public void startApp() throws Exception {
        app = (CabDispatch) RuntimeEnvironment.getApplication();
        // commit is synchronous, so VehicleID is stored before the screen can read it.
        AVL_Service.pref.edit().putString("VehicleID", VEHICLE).commit();
        AVL_Service.deviceID = "DEVICE-1";
        // Set before the service is created. Binding fails while the port is still held, so the
        // previous test's stopApp must have closed its socket.
        BackSeatService.BackSeatSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackSeatService.BACKSEAT_PORT));
        service = AppLauncher.startBackSeatService(app);
        // setup() runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(TaxiPlexer.class).setup();
        screen = controller.get();
        // The binder reaches the screen through a posted callback, so the looper must run before
        // onServiceConnected adds the listener.
        AppLauncher.runMainLooperUntil(() -> BackSeatService.msg_listeners.contains(screen));
    }

    @After
    public void stopApp() {
        // Ends the service's threads and timers and closes its socket.
        service.destroy();
        controller.destroy();
        // Static fields outlive each test, so the listener list is emptied and the error flag set
        // back to true before the next one.
        BackSeatService.msg_listeners.clear();
        BackSeatService.backseat_connection_error = true;
        // Runs anything the destroy calls posted, so none of it runs during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
