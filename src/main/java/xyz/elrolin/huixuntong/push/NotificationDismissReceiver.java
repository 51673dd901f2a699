/*
 * Handles dismiss broadcasts whose action begins with the fixed prefix by passing them to
 * notificationOpened. That method clears the retained history of the conversation up to the given
 * message. Opening a notification calls the same static method as well.
 */
package xyz.elrolin.huixuntong.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Clears only the bounded retained-message history for the dismissed conversation. */
public final class NotificationDismissReceiver extends BroadcastReceiver {
    /**
     * Actions are matched by prefix, so any suffix after the final dot is accepted.
     */
    static final String ACTION_PREFIX =
            "xyz.elrolin.huixuntong.DISMISS_CONVERSATION.";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null &&
                intent.getAction().startsWith(ACTION_PREFIX)) {
            notificationOpened(intent);
        }
    }

    public static void notificationOpened(Intent intent) {
        if (intent == null) return;
        long conversationId = intent.getLongExtra(
                PushContract.EXTRA_CONVERSATION_ID, 0L);
        long messageId = intent.getLongExtra(
                PushContract.EXTRA_NOTIFICATION_MESSAGE_ID, 0L);
        // Both IDs must lie in 1..MAX_JAVASCRIPT_SAFE_INTEGER; a missing extra reads as 0 and is
        // ignored.
        if (conversationId <= 0 || conversationId > PushContract.MAX_JAVASCRIPT_SAFE_INTEGER
                || messageId <= 0 || messageId > PushContract.MAX_JAVASCRIPT_SAFE_INTEGER) {
            return;
        }
        NotificationHelper.clearHistory(conversationId, messageId);
    }
}
