/*
 * Helpers that drive the app under Robolectric the way the system and a user would. launch
 * resolves the MAIN/LAUNCHER activity and sets it up. run then loops: it idles the main looper in
 * 100 ms steps and sleeps briefly so other threads move on. On each pass it taps dialog buttons by
 * their text and starts whatever activity was asked for. find locates a shown TextView by its
 * text, and texts gathers what a screen shows.
 */
package com.vellelor.iReader.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start: the manifest's MAIN/LAUNCHER intent starts its activity, and each
 * activity that a screen starts is brought up in turn, as the system would, while the main looper
 * and the app's own threads run. A person's part, where the flow waits on one, is a tap on a
 * dialog's button by its text.
 */
public final class Launcher {

    private Launcher() {
    }

    /** Grants the runtime permissions that the manifest asks for, as the system's permission dialog would. */
    public static void grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest, and all of them are
        // granted at once.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Starts the launcher activity that the manifest names. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first matching activity; if none matches, get(0) throws.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(info.packageName, info.name);
        return start(main);
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the intent must name one; setup
        // takes the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper and the app's threads for up to the given time, starting each activity
     * that is asked for, and answers the newest open dialog with the button whose text is one of
     * taps (each once). Stops early once the newest activity is an until (when given). Returns the
     * newest activity.
     */
    public static Activity run(Activity current, long millis, Class<?> until, String... taps) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A copy of taps; each label is removed once clicked, so it is never tapped twice.
        List<String> left = new ArrayList<>(java.util.Arrays.asList(taps));
        long end = System.currentTimeMillis() + millis;
        // Ends when time runs out or, when until is given, once the current activity is an
        // instance of it; with until null only the time limit ends the loop.
        while (System.currentTimeMillis() < end && (until == null || !until.isInstance(current))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the newest dialog is looked at, only while it is showing, and only while labels
            // are left.
            if (dialog != null && dialog.isShowing() && !left.isEmpty()) {
                // Iterates a copy because left changes inside; several labels can be tapped in one
                // pass on the same dialog.
                for (String text : new ArrayList<>(left)) {
                    View button = find(dialog.getWindow().getDecorView(), text);
                    if (button != null) {
                        left.remove(text);
                        button.performClick();
                    }
                }
            }
            // One started activity is taken per pass; any others wait for later passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component is not started.
            if (next != null && next.getComponent() != null) {
                current = start(next);
            }
            // A short real sleep gives background threads time to run between looper steps.
            Thread.sleep(20);
        }
        return current;
    }

    /**
     * Depth-first search for the first shown TextView whose text equals text; Button extends
     * TextView, so buttons are found by their label.
     */
    static View find(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text matches by its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views of an activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that isn't shown is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        // Text views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
