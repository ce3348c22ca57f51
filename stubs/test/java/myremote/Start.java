/*
 * Runs one Robolectric test from main through JUnitCore. The test installs MyRemote, launches
 * ABOtaActivity and then drives it with lines from standard input, each checked against ACTIONS.
 * After each action it lets 200 ms pass and prints the log lines not yet shown whose tags are in
 * APP_TAGS, the status texts, the visible rows, any newly shown toast and any started activity.
 * The static answered field makes sure each permission request is answered only once. cover()
 * blocks taps and LED presses while a request is open or its permission was refused.
 */
package myremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvabex.keyota.ABOtaActivity;
import com.obvabex.keyota.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches ABOtaActivity in Robolectric with MyRemote bonded and in range, and reads
 * typed actions from standard input, one a line: allow | deny | tap N | led on | led off | back |
 * back key | link up | link down | wait S. After each it prints the screen and the new log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Activity activity;
    private static final List<String> APP_TAGS = Arrays.asList("obvabexGatt", "fotalib", MyRemote.NAME);
    private int logsShown;
    private int toastsShown;
    private static ShadowActivity.PermissionsRequest answered;
    private static final String ACTIONS = "allow|deny|tap \\d{1,9}|led (on|off)|back( key)?|link (up|down)|wait \\d+(\\.\\d+)?|";
    private static final String USAGE = "unknown action; use: allow, deny, tap N, led on, led off, back, back key, "
            + "link up, link down, wait S";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MyRemote remote = MyRemote.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ABOtaActivity.class).setup().get();
        pass(200);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            if (!String.join(" ", words).matches(ACTIONS)
                    || words[0].equals("tap") && row(Integer.parseInt(words[1])) == null) {
                System.out.println(USAGE);
                continue;
            }
            String covered = words[0].matches("tap|led") ? cover() : null;
            if (covered != null) {
                System.out.println(covered);
                continue;
            }
            switch (words[0]) {
                case "allow":
                case "deny":
                    answerPermissions(activity, words[0].equals("allow"));
                    break;
                case "tap":
                    row(Integer.parseInt(words[1])).performClick();
                    break;
                case "led":
                    activity.findViewById(words[1].equals("on") ? R.id.open_led : R.id.close_led).performClick();
                    break;
                case "back":
                    if (words.length > 1) {
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else {
                        activity.onBackPressed();
                    }
                    break;
                case "link":
                    if (words[1].equals("up")) {
                        remote.linkUp();
                    } else {
                        remote.linkDown();
                    }
                    break;
                case "wait":
                    pass((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                default:
                    continue;
            }
            pass(200);
            show();
        }
    }

    /** Answers the activity's open permission request, once. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            System.out.println("no permission request is open");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        answered = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private View row(int position) {
        RecyclerView rows = activity.findViewById(R.id.rv_brand_grid);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** What covers the screen as on a phone: the open permission request, or after a refusal the app-settings screen. */
    private String cover() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != answered) {
            return "the permission request covers the screen: answer it with allow or deny";
        }
        if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            return "the app-settings screen covers the screen: the permissions were refused";
        }
        return null;
    }

    /** Lets S milliseconds pass: the main looper's clock follows the real one. */
    public static void pass(long millis) throws InterruptedException {
        // Real time and the looper clock advance together in 10 ms steps, so a duration is rounded
        // up to a multiple of 10: wait 0.015 gives 15 ms, which runs two steps, or 20 ms.
        for (long done = 0; done < millis; done += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void show() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (APP_TAGS.contains(item.tag)) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
        System.out.println("  device status: " + text(R.id.device_status));
        System.out.println("  upgrade status: " + text(R.id.status_text_view));
        System.out.println("  firmware version: " + text(R.id.version_text_view));
        System.out.println("  progress: " + ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        RecyclerView rows = activity.findViewById(R.id.rv_brand_grid);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.append(" [").append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_brand_name)).getText()).append(']');
        }
        System.out.println("  rows:" + names + "   buttons: [LED on] [LED off]");
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("  opened: " + (started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction()));
        }
        if (activity.isFinishing()) {
            System.out.println("  the screen is closed");
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
