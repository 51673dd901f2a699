package xyz.elrolin.huixuntong.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import xyz.elrolin.huixuntong.MainActivity;

/**
 * Entry point for opened invite links.
 *
 * <p>This activity draws nothing: it hands a recognised invite to
 * {@link MainActivity} and finishes, leaving no screen of its own behind.
 */
public final class InviteLinkActivity extends Activity {

    static final String LINK_FAILED = "无法打开这个链接";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (!dispatch(this, getIntent(), InviteLinks.LINE_HOSTS)) {
                // Tell the person that the link did not open.
                Toast.makeText(this, LINK_FAILED, Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException | SecurityException failure) {
            // startActivity can throw these; they get the same message as an unrecognised link,
            // and finally still closes the activity.
            Toast.makeText(this, LINK_FAILED, Toast.LENGTH_SHORT).show();
        } finally {
            // Leave no intermediate screen behind for back to land on.
            finish();
        }
    }

    /**
     * Hands a recognised invite link to the app shell and brings it forward.
     *
     * <p>An unrecognised link is not forwarded and the method reports {@code false},
     * so the caller can say it did not open.
     *
     * @return whether the link was handed to the app shell
     */
    static boolean dispatch(Context context, Intent intent, InviteLinks.Hosts lineHosts) {
        // Only VIEW intents are links; any other action, or a null intent, reports false.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        final Uri data = intent.getData();
        final String link = data == null ? null : data.toString();
        // Links on the primary host open the app even when they carry no invite.
        final InviteLinks.Invite invite = InviteLinks.parseOrIncomplete(link, lineHosts);
        // A link on the primary host that yields no invite still opens the app, with nothing
        // parked.
        final boolean recognised = invite != null || InviteLinks.isPrimaryHostLink(link);
        if (!recognised) {
            return false;
        }
        // The invite is parked before MainActivity is started, so it is already waiting when the
        // shell comes up.
        if (invite != null) {
            // Parked for MainActivity to take, rather than riding on its launch intent.
            InviteLaunch.offer(invite);
        }
        context.startActivity(launchIntent(context));
        return true;
    }

    /** Starts {@link MainActivity} as the launcher would, in a new task. */
    static Intent launchIntent(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be something other
        // than an Activity.
        return new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
