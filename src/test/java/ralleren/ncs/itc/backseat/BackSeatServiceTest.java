package ralleren.ncs.itc.backseat;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralleren.ncs.AppLauncher.runMainLooperUntil;
import static ralleren.ncs.AppLauncher.screenText;

import android.content.Intent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ralleren.ncs.TaxiPlexer;
import stubs.BackSeatTablet;

public class BackSeatServiceTest extends AppTestBase {

    private static final InetSocketAddress PIM_ADDRESS = new InetSocketAddress("127.0.0.2", BackSeatService.BACKSEAT_PORT);
    private static final InetSocketAddress DRIVER_ADDRESS = new InetSocketAddress("127.0.0.1", BackSeatService.BACKSEAT_PORT);
    private BackSeatTablet pim;

    @After
    public void stopPim() {
        if (pim != null)
            pim.close();
    }

    /** The PIM answers findBackSeatIPAddress's probe; this machine has no hotspot to send it from. */
    private void connectPim(boolean swiperConnected) throws Exception {
        pim = new BackSeatTablet(PIM_ADDRESS, "127.0.0.2", VEHICLE, swiperConnected);
        new Thread(pim).start();
        send(new JSONObject().put("MessageType", 100).put("vehicleNumber", VEHICLE), BackSeatService.BackSeatSocket, PIM_ADDRESS);
        runMainLooperUntil(() -> screenText(screen).startsWith("Backseat CONNECTED"));
    }

    private static void send(JSONObject message, DatagramSocket from, InetSocketAddress to) throws Exception {
        byte[] bytes = (message + "\u0004").getBytes();
        from.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static JSONObject receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return new JSONObject(BackSeatService.MessageReader.getPIMMessage(packet));
    }

    private static BackSeatMessage listener(InvocationHandler handler) {
        return (BackSeatMessage) Proxy.newProxyInstance(BackSeatMessage.class.getClassLoader(), new Class<?>[]{BackSeatMessage.class}, handler);
    }

    /** A listener that records "MessageType vehicle method" for each message handed on. */
    private List<String> recordHandedOn() {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        BackSeatService.msg_listeners.add(listener((proxy, method, args) -> {
            Object argument = args == null ? null : args[0];
            JSONObject message = argument instanceof JSONObject ? (JSONObject) argument : new JSONObject();
            calls.add(message.optInt("MessageType") + " " + message.optString("vehicleNumber") + " " + method.getName()
                    + (argument instanceof JSONObject ? "" : " " + argument));
            return null;
        }));
        return calls;
    }

    private static boolean backSeatThreadsRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(
                thread -> thread.getName().equals("Receiver_PIM") || thread.getName().equals("Backseat_Sender_Thread"));
    }

    @Test
    public void launchBindsTheRunningServiceAndNoHotspotReportsDisconnected() throws Exception {
        assertSame(screen, TaxiPlexer.taxiPlexer);
        assertTrue(BackSeatService.msg_listeners.contains(screen));
        List<String> calls = recordHandedOn();
        service.get().findBackSeatIPAddress();
        runMainLooperUntil(() -> calls.contains("0  ITCBackseatConnectionStatus false"));
        assertTrue(BackSeatService.backseat_connection_error);
    }

    @Test
    public void handshakeConnectsAndTheSwiperAnswerShows() throws Exception {
        connectPim(true);
        assertEquals(PIM_ADDRESS.getAddress(), BackSeatService.BackSeat_Address);
        JSONObject inquiry = pim.received.poll(5, SECONDS);
        assertEquals(TaxiPlexer.SWIPER_STATUS_MESSAGE_TYPE, inquiry.getInt("MessageType"));
        runMainLooperUntil(() -> screenText(screen).startsWith("Backseat CONNECTED, swiper CONNECTED"));
        assertTrue(screen.isSwiperConnected);
    }

    @Test
    public void messagesAreAckedAndOnlyThisVehiclesAreHandedOnByType() throws Exception {
        connectPim(true);
        runMainLooperUntil(() -> screen.isSwiperConnected);
        // A listener that leaves while the tip is handed on: the screen after it still gets it.
        BackSeatService.msg_listeners.add(0, listener((proxy, method, args) -> {
            if (method.getName().equals("receiveTipFromBackSeat"))
                BackSeatService.msg_listeners.remove(0);
            return null;
        }));
        pim.sendToDriverTablet(3001, new JSONObject().put("Tip", "2.50"));
        runMainLooperUntil(() -> screenText(screen).contains("Tip from backseat") && screenText(screen).contains("2.50"));

        List<String> calls = recordHandedOn();
        try (DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
             DatagramSocket besidePim = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            // A host that knows the vehicle number neither moves the backseat elsewhere nor passes a payment on.
            send(new JSONObject().put("MessageType", 100).put("ipAddress", "127.0.0.4").put("vehicleNumber", VEHICLE), stranger, DRIVER_ADDRESS);
            send(new JSONObject().put("MessageType", 3005).put("AckType", 0).put("MsgTag", 6).put("vehicleNumber", VEHICLE), stranger, DRIVER_ADDRESS);
            send(new JSONObject().put("MessageType", 3001).put("AckType", 0).put("MsgTag", 7).put("vehicleNumber", "9999"), besidePim, DRIVER_ADDRESS);
        }
        runMainLooperUntil(() -> pim.received.stream().anyMatch(m -> m.optLong("MsgTag") == 7 && m.optInt("AckType") == 2));
        String[] expected = {"3000 receiveDropOffAddressFromBackSeat", "3001 receiveTipFromBackSeat",
                "3002 receivePaymentMethodSelectionFromBackSeat", "3003 receivePromoCodeFromBackSeat",
                "3004 receivedClosePaymentRequestFromBackseat", "3005 receiveIngenicoPaymentSuccessfulFromBackSeat",
                "2009 receiveCreditCardInfoFromBackSeat", "3006 receiveBackseatUpdateRequiredFromBackseat",
                "3007 receivedDecryptedCardDataFromBackseat", "3011 receivedSwipeResponseFromBackseat",
                "3012 receivedPreAuthResponseFromBackseat", "3013 receivedPrePaySaleResponseFromBackseat",
                "3015 receivedSwipeCancelledResponseFromBackseat", "3008 receivedIngenicoConnectivityStatusFromBackseat",
                "3009 receivedShutDownCallFromBackseat", "3010 receivedMeterDataFromBackseat", "3016 receivedBannerMessageFromBackseat"};
        List<String> expectedCalls = new ArrayList<String>();
        for (String typeAndMethod : expected) {
            String[] parts = typeAndMethod.split(" ");
            pim.sendToDriverTablet(Integer.parseInt(parts[0]), new JSONObject());
            expectedCalls.add(parts[0] + " " + VEHICLE + " " + parts[1]);
        }
        runMainLooperUntil(() -> calls.size() >= expected.length);
        assertEquals(new HashSet<String>(expectedCalls), new HashSet<String>(calls));
        assertEquals(expected.length, calls.size());
    }

    @Test
    public void aSentMessageIsResentUntilAcked() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(PIM_ADDRESS)) {
            peer.setSoTimeout(5000);
            BackSeatService.BackSeat_Address = PIM_ADDRESS.getAddress();
            screen.sendSwiperStatusInquiryRequestToBackSeat();
            JSONObject first = receive(peer);
            JSONObject again = receive(peer);
            assertEquals(first.getLong("MsgTag"), again.getLong("MsgTag"));
            assertEquals(1, BackSeatService.out_msg_list.size());
            send(first.put("AckType", 2), peer, DRIVER_ADDRESS);
            runMainLooperUntil(BackSeatService.out_msg_list::isEmpty);
        }
    }

    @Test
    public void serviceLife() throws Exception {
        Intent intent = new Intent(app, BackSeatService.class);
        BackSeatService.BackSeatBinder binder = (BackSeatService.BackSeatBinder) service.get().onBind(intent);
        runMainLooperUntil(() -> "BACKSEAT SERVICE STARTED".equals(ShadowToast.getTextOfLatestToast()));
        service.get().onUnbind(intent);
        runMainLooperUntil(() -> "BACKSEAT SERVICE STOPPED".equals(ShadowToast.getTextOfLatestToast()));

        BackSeatService.BackSeat_Address = PIM_ADDRESS.getAddress();
        service.get().loggedOff();
        assertNull(BackSeatService.BackSeat_Address);
        screen.sendSwiperStatusInquiryRequestToBackSeat();
        assertEquals(1, BackSeatService.out_msg_list.size());
        service.get().clearMsgQueues();
        assertTrue(BackSeatService.out_msg_list.isEmpty());

        assertTrue(service.get().isNetworkConnected());
        binder.removeMessageListener(screen);
        assertFalse(BackSeatService.msg_listeners.contains(screen));

        runMainLooperUntil(BackSeatServiceTest::backSeatThreadsRunning);
        service.destroy();
        assertNull(BackSeatService.BackSeatSocket);
        runMainLooperUntil(() -> !backSeatThreadsRunning());
    }
}
