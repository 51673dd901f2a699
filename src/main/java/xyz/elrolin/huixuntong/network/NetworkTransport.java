package xyz.elrolin.huixuntong.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The network transport bucket a diagnostic is recorded under: one of four
 * fixed values, never a network name.
 */
public final class NetworkTransport {
    private NetworkTransport() {}

    static final String WIFI = "wifi";
    static final String CELLULAR = "cellular";
    static final String OTHER = "other";
    static final String UNKNOWN = "unknown";

    /** The transport of the current default network, or {@code unknown}. */
    public static String current(Context context) {
        try {
            // getSystemService may return null.
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            if (manager == null) {
                return UNKNOWN;
            }
            Network network = manager.getActiveNetwork();
            // With no default network the transport is unknown.
            if (network == null) {
                return UNKNOWN;
            }
            // Capabilities can be null if the network went away meanwhile; of handles that.
            return of(manager.getNetworkCapabilities(network));
        } catch (RuntimeException flakyService) {
            // A diagnostic must not fail because the system service did.
            return UNKNOWN;
        }
    }

    static String of(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return UNKNOWN;
        }
        // A VPN counts as "other" even when it runs over Wi-Fi or cellular.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return OTHER;
        }
        // Wi-Fi is checked before cellular, so a network reporting both counts as wifi.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return CELLULAR;
        }
        // Ethernet, Bluetooth and any other transport all fall under other.
        return OTHER;
    }
}
