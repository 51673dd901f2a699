/*
 * restart puts the caller's PID in an extra and opens this activity as a new task. If that launch
 * throws, it restarts MainActivity directly and exits the calling process.
 */
package xyz.elrolin.huixuntong.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import xyz.elrolin.huixuntong.MainActivity;

/**
 * Restarts the app: kills the process whose PID it was handed, launches a fresh {@link MainActivity}
 * task and exits its own process.
 */
public final class EndpointRestartActivity extends Activity {
    private static final String EXTRA_MAIN_PID = "xyz.elrolin.huixuntong.extra.MAIN_PID";

    public static void restart(Context context) {
        try {
            context.startActivity(new Intent(context, EndpointRestartActivity.class)
                    .putExtra(EXTRA_MAIN_PID, android.os.Process.myPid())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException exception) {
            context.startActivity(Intent.makeRestartActivityTask(
                    new ComponentName(context, MainActivity.class)));
            Runtime.getRuntime().exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mainPid = getIntent().getIntExtra(EXTRA_MAIN_PID, -1);
        // A missing extra gives -1, so nothing is killed. A PID equal to this process is skipped
        // so the activity does not kill itself before MainActivity starts.
        if (mainPid > 0 && mainPid != android.os.Process.myPid()) {
            android.os.Process.killProcess(mainPid);
        }
        startActivity(Intent.makeRestartActivityTask(new ComponentName(this, MainActivity.class)));
        finish();
        // The exit comes after startActivity and finish, so the new task has already been
        // requested.
        Runtime.getRuntime().exit(0);
    }
}
