/*
 * STAND-IN for the backseat tablet (the PIM), a device of its own: not its software, only the UDP
 * side that BackSeatService talks to on port 4442. It answers a round of MessageType 100 probes
 * with its own handshake, acks every AckType 0 message with AckType 2 and its MsgTag, answers the
 * swiper inquiry (MessageType 3008) with its swiper state, and sends the passenger's messages
 * typed on its standard input ("3001 {\"Tip\":\"2.50\"}") to the driver tablet.
 * Run: java -cp <test class path> stubs.BackSeatTablet <own address> <vehicle number> <swiper connected: true|false>
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class BackSeatTablet implements Runnable {

    public static final int PORT = 4442;
    private static final String END = "\u0004";
    /** The driver tablet probes every host of its /24 at once; one handshake answers one round. */
    private static final long PROBE_ROUND_MILLIS = 5000;

    private final DatagramSocket socket;
    private final String ownAddress;
    private final String vehicleNumber;
    private final boolean swiperConnected;
    private volatile SocketAddress driverTablet;
    private volatile long lastHandshake;
    /** Every message from the driver tablet but the probes, in the order received. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public BackSeatTablet(InetSocketAddress bindAddress, String ownAddress, String vehicleNumber, boolean swiperConnected) throws IOException {
        socket = new DatagramSocket(bindAddress);
        this.ownAddress = ownAddress;
        this.vehicleNumber = vehicleNumber;
        this.swiperConnected = swiperConnected;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                driverTablet = packet.getSocketAddress();
                handle(new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(END)[0]));
            } catch (IOException | JSONException e) {
                if (!socket.isClosed())
                    System.out.println("PIM: " + e);
            }
        }
    }

    private void handle(JSONObject message) throws IOException, JSONException {
        int messageType = message.optInt("MessageType");
        if (messageType == 100) {
            if (System.currentTimeMillis() - lastHandshake > PROBE_ROUND_MILLIS) {
                System.out.println("PIM: probe from " + driverTablet + ", vehicle " + message.optString("vehicleNumber"));
                send(new JSONObject().put("MessageType", 100).put("ipAddress", ownAddress).put("vehicleNumber", vehicleNumber));
                lastHandshake = System.currentTimeMillis();
            }
            return;
        }
        System.out.println("PIM received: " + message);
        received.add(message);
        if (message.optInt("AckType", -1) == 0) {
            send(new JSONObject(message.toString()).put("AckType", 2));
            if (messageType == 3008)
                sendToDriverTablet(3008, new JSONObject().put("isConnected", swiperConnected));
        }
    }

    /** Sends a passenger message that the driver tablet must ack. */
    public void sendToDriverTablet(int messageType, JSONObject fields) throws IOException, JSONException {
        send(fields.put("MessageType", messageType).put("AckType", 0).put("MsgTag", System.nanoTime()).put("vehicleNumber", vehicleNumber));
    }

    private void send(JSONObject message) throws IOException {
        if (driverTablet == null) {
            System.out.println("PIM: the driver tablet has not probed yet, not sent: " + message);
            return;
        }
        byte[] bytes = (message + END).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, driverTablet));
        System.out.println("PIM sent: " + message);
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        BackSeatTablet tablet = new BackSeatTablet(new InetSocketAddress(PORT), args[0], args[1], Boolean.parseBoolean(args[2]));
        Thread receiver = new Thread(tablet, "PIM receiver");
        receiver.start();
        System.out.println("PIM " + args[0] + " of vehicle " + args[1] + " listening on UDP " + PORT);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // Passenger messages wait until the driver tablet has found this tablet.
            while (tablet.lastHandshake == 0)
                Thread.sleep(200);
            String[] typeAndFields = line.trim().split("\\s+", 2);
            try {
                if (!typeAndFields[0].isEmpty())
                    tablet.sendToDriverTablet(Integer.parseInt(typeAndFields[0]), new JSONObject(typeAndFields.length > 1 ? typeAndFields[1] : "{}"));
            } catch (NumberFormatException | JSONException e) {
                System.out.println("PIM: type a MessageType and JSON fields, e.g. 3001 {\"Tip\":\"2.50\"}");
            }
        }
        receiver.join();
    }
}
