package xyz.elrolin.huixuntong.push;

import android.content.Intent;

/**
 * Keeps notification navigation in memory until a registered listener picks it up; no route is
 * persisted locally.
 */
public final class NotificationLaunch {
    /**
     * Only the latest target is kept. A new capture replaces one not yet taken.
     */
    private static Target waiting;
    private static Runnable listener;

    private NotificationLaunch() {}

    /** Stores one validated navigation target; malformed or nonpositive IDs are ignored. */
    public static void capture(Intent intent) {
        Target target = targetOf(intent);
        if (target == null) return;
        // The listener runs outside the lock, so it may call take(), which locks on the same
        // class.
        Runnable notify;
        synchronized (NotificationLaunch.class) {
            waiting = target;
            notify = listener;
        }
        if (notify != null) notify.run();
    }

    /**
     * Taking clears the slot, so a second call returns null until the next capture.
     */
    public static synchronized Target take() {
        Target target = waiting;
        waiting = null;
        return target;
    }

    /** Registers the callback run when a new target is captured. */
    public static synchronized void listen(Runnable next) {
        listener = next;
    }

    static Target targetOf(Intent intent) {
        if (intent == null) return null;
        if (NotificationHelper.OPEN_RECEIVER_SETTINGS.equals(intent.getAction())) {
            // A settings target carries conversationId 0.
            return new Target(Target.RECEIVER_SETTINGS, 0L);
        }
        // Without this check a missing ID would not be told apart from the default.
        if (!intent.hasExtra(PushContract.EXTRA_CONVERSATION_ID)) return null;
        long id = intent.getLongExtra(PushContract.EXTRA_CONVERSATION_ID, -1);
        if (id <= 0 || id > PushContract.MAX_JAVASCRIPT_SAFE_INTEGER) return null;
        // Opening clears the conversation's history as dismissal does, if a valid message ID is
        // also present.
        NotificationDismissReceiver.notificationOpened(intent);
        return new Target(Target.CONVERSATION, id);
    }

    public static final class Target {
        public static final String CONVERSATION = "conversation";
        public static final String RECEIVER_SETTINGS = "receiverSettings";

        public final String kind;
        public final long conversationId;

        Target(String kind, long conversationId) {
            this.kind = kind;
            this.conversationId = conversationId;
        }
    }
}
