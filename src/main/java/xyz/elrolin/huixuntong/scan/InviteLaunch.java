package xyz.elrolin.huixuntong.scan;

/**
 * Holds an invite from an opened link until the UI in
 * {@link xyz.elrolin.huixuntong.MainActivity} takes it.
 *
 * <p>Taking the invite clears it, so it is acted on only once.
 */
public final class InviteLaunch {

    /**
     * Holds at most one invite; a second offer before a take replaces the first.
     */
    private static InviteLinks.Invite waiting;
    private static Runnable listener;

    private InviteLaunch() {
    }

    /** Parks an invite to be taken, and runs the registered listener, if any, outside the lock. */
    public static void offer(InviteLinks.Invite invite) {
        // The listener is read under the lock but run after it is released, so take and peek on
        // other threads are not held up while it runs.
        final Runnable toNotify;
        synchronized (InviteLaunch.class) {
            waiting = invite;
            toNotify = listener;
        }
        if (toNotify != null) {
            toNotify.run();
        }
    }

    /** Takes the invite if one is waiting, clearing it. */
    public static synchronized InviteLinks.Invite take() {
        final InviteLinks.Invite invite = waiting;
        waiting = null;
        return invite;
    }

    /** Reads the invite if one is waiting, without clearing it. */
    public static synchronized InviteLinks.Invite peek() {
        return waiting;
    }

    /**
     * Registers the runnable that {@link #offer} runs when an invite arrives,
     * or clears it with {@code null}. The runnable runs on the offering thread.
     */
    public static synchronized void listen(Runnable runnable) {
        listener = runnable;
    }
}
