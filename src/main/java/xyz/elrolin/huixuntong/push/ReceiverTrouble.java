package xyz.elrolin.huixuntong.push;

import android.content.Context;

/** Source of the most recent stuck-connection moment of the receiver. */
public interface ReceiverTrouble {
    /**
     * @return the moment of the most recent stuck connection, or 0 when there
     *         is none.
     */
    long lastStuckAt(Context context);

    /** Default: no trouble. */
    ReceiverTrouble NONE = context -> 0L;
}
