/*
 * Holds the app's shared static state, which other classes read and write directly. The default
 * preferences, device ID, login flag and map-service credentials are filled in by
 * CabDispatch.onCreate. Two helpers give a digits-only timestamp and the hotspot's IPv4 address.
 * Nothing here is synchronized, so a reader sees whatever the last writer stored.
 */
package ralleren.ncs;

import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The vehicle's state that the other parts read: the app's preferences, this device and the
 * driver. CabDispatch gives it its values at app start.
 */
public class AVL_Service {

    /**
     * Null until CabDispatch.onCreate runs; APIs.GetURIFor and TaxiPlexer dereference it, so the
     * Application must start first.
     */
    public static SharedPreferences pref;
    public static String deviceID;
    public static boolean isloggedIn = false;
    public static String address = "";
    public static String ITCMapServiceUserName = "";
    public static String ITCMapServicePassword = "";

    /** The time as digits only, so it stays one value inside postHttp's logged JSON. */
    public static String getDateTime() {
        // The pattern always yields 17 digits: four for the year, two each for month, day, hour,
        // minute and second, and three for milliseconds.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** The IPv4 address of this device's Wi-Fi hotspot interface, null when there is none. */
    public static String getWifiApIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                // The first interface whose name contains "wlan" or starts with "ap" and has a
                // non-loopback IPv4 address wins, in the order the system lists them.
                if (name.contains("wlan") || name.startsWith("ap")) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress())
                            return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while listing is only printed, and the method then returns null.
            ex.printStackTrace();
        }
        return null;
    }
}
