/*
 * The host's part, which Android does on a phone and Robolectric does here: it sets the active
 * network, switches Wi-Fi, creates and resumes each activity that the app starts (pausing and
 * stopping the one it covers), grants CAMERA when asked, ends the page slides that Robolectric
 * skips, keeps the clock going, ends the app's process when it asks (System.exit: here only noted
 * in ended, the JVM goes on), and shows a screen as its texts and a PNG screenshot. The start
 * (StartApp) and the tests use it.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Set when the app has ended its process; a test that needs it clears it first. */
    public static volatile boolean ended;

    static {
        // Android kills the app's process; here System.exit from the app's code sets ended and throws
        // out of that code instead, and idle() takes the throw.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            // Only an exit called with a frame from the app's package on the stack is caught; any
            // other System.exit goes through and ends the JVM.
            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().startsWith("vd.samsung.")) {
                        ended = true;
                        throw new SecurityException("the app ended its process");
                    }
                }
            }
        });
    }

    /** Makes Wi-Fi the active network, or leaves the phone with mobile data only. */
    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Turns Wi-Fi off or on as the phone's switch does: the active network, the state and its sticky broadcast. */
    public static void wifiSwitch(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        wifi(on);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        idle();
    }

    private static ActivityController<?> front;

    /** Creates, starts and resumes an activity as Android would, granting CAMERA when it asks. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // As Android does, the screen in front is paused before the new one starts, and stopped after.
        ActivityController<?> previous = front != null && !front.get().isFinishing()
                && front.get().getApplication() == RuntimeEnvironment.getApplication() ? front : null;
        if (previous != null) previous.pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null) previous.stop();
        front = controller;
        T activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // Every requested permission is granted at once, with no dialog and no pause of the
            // activity. On Android the user answers a dialog and may deny.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        idle();
        return activity;
    }

    /** Waits up to timeoutMs for the app to start an activity, then launches it (null if none). */
    public static Activity follow(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component, such as an implicit one, is only printed and never
            // resolved to an activity, where Android would look for an activity that matches it.
            if (next != null && next.getComponent() == null) {
                System.out.println("   (not an app screen: " + next + ")");
            } else if (next != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    return launch(cls, next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (System.currentTimeMillis() > end) return null;
            idle();
            sleep(50);
        }
    }

    private static long lastIdle;

    /**
     * Runs what is due on the main looper, with the phone's clock (which Robolectric holds still)
     * caught up with real time, so that what the app posts with a delay on any looper comes due.
     */
    public static void idle() {
        // The first call advances the clock by nothing; each later call advances it by the real
        // time since the call before.
        long now = System.currentTimeMillis(), passed = lastIdle == 0 ? 0 : now - lastIdle;
        lastIdle = now;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        } catch (SecurityException e) {
            if (!ended) throw e;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the page slide each ViewFlipper of the screen has begun: Robolectric shows the new page at
     * once and never runs the slide, so a listener waiting for its end (the wizards turn their page
     * there) is called here, as Android's drawing would.
     */
    public static void slides(Activity activity) {
        slides(activity.getWindow().getDecorView());
    }

    private static void slides(View v) {
        Animation in = v instanceof ViewAnimator ? ((ViewAnimator) v).getInAnimation() : null;
        // Only the in-animation is run to its end. The out-animation of the page that leaves is
        // never driven, so its listener is not called as it would be on Android.
        if (in != null && !in.hasStarted()) {
            long now = SystemClock.uptimeMillis();
            in.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
            in.getTransformation(now, new Transformation());
            in.getTransformation(now + in.computeDurationHint() + 1, new Transformation());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) slides(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The texts that the screen shows, top dialog last. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Prints the screen's texts and writes its screenshot (and a showing dialog's) under target/screens. */
    public static void show(Activity activity, String name) throws IOException {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        for (String t : texts(activity)) System.out.println("   " + t);
        shot(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) shot(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    private static void shot(View view, String name) throws IOException {
        // A view that has not been laid out, with zero width or height, gets no screenshot.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/screens/" + name + ".png");
    }
}
