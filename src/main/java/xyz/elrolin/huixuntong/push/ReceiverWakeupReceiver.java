package xyz.elrolin.huixuntong.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the wake-up alarm. Validates the Intent action and delegates to
 * {@code SelfHostedMessagingService}.
 */
public final class ReceiverWakeupReceiver extends BroadcastReceiver {
    static final String ACTION = "xyz.elrolin.huixuntong.action.RECEIVER_WAKEUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and any other action are ignored.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // Passes the application context rather than the receiver-scoped one.
        SelfHostedMessagingService.onWakeupAlarm(context.getApplicationContext());
    }
}
