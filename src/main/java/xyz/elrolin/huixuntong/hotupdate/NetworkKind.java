/*
 * Maps the system's view of the active network to one of four kinds, each with a fixed wire
 * string: no connection, unmetered, metered, or metered with background data restricted.
 */
package xyz.elrolin.huixuntong.hotupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Classifies the active network. */
enum NetworkKind {
    NONE("none"),
    UNMETERED("unmetered"),
    METERED("metered"),
    RESTRICTED("restricted");

    final String wire;
    NetworkKind(String wire) { this.wire = wire; }

    static NetworkKind current(Context context) {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return NONE;
        try {
            NetworkInfo active = manager.getActiveNetworkInfo();
            if (active == null || !active.isConnected()) return NONE;
            if (!manager.isActiveNetworkMetered()) return UNMETERED;
            // Background restriction is checked only on metered networks, and any runtime failure
            // from the manager is reported as NONE.
            return manager.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                ? RESTRICTED : METERED;
        } catch (RuntimeException exception) {
            return NONE;
        }
    }
}
