/*
 * Drives the app from its launch intent inside Robolectric and narrates what happens. run starts
 * the launcher activity and then loops. Each round it advances the main looper 100 ms and sleeps
 * so the app's own threads can progress. It then builds any activity or service the app asked to
 * start, tears down screens that are finishing, and prints new dialogs and toasts. The loop stops
 * after 30 rounds in a row with no change, or after 150 rounds in all.
 */
package com.beldavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Starts the app as a phone's launcher would (no test: run it by name, -Dtest=StartApp). It brings
 * up each activity and service that the app starts, runs the main looper and the app's threads
 * for a few seconds, and prints what each screen shows and which screen follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Controllers of the screens still open, in the order they started; each round checks them for
     * isFinishing.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * dialogs and toasts count how many of each were already printed, so each round prints only
     * new ones.
     */
    private int dialogs = 0;
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone with Bluetooth and no paired devices (Robolectric answers null until told).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // quiet counts rounds with nothing new; 30 of them end the run early, while i caps it at
        // 150 rounds.
        for (int quiet = 0, i = 0; quiet < 30 && i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the app's background threads time to run; idleFor only moves
            // the main looper's clock.
            Thread.sleep(100);
            boolean changed = false;
            // The loop's update clause runs only after a body has run, so changed is set only when
            // at least one activity was started this round.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) start(next);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) {
                // Each service is created and given one start command (flags 0, start id 1), the
                // way a startService call would reach it.
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                        .create().startCommand(0, 1);
                System.out.println("service running: " + next.getComponent().getShortClassName());
            }
            // Iterates over a copy because finished screens are removed from screens inside the
            // loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                    System.out.println("closed: " + screen.get().getLocalClassName());
                    changed = true;
                }
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // ShadowDialog keeps every dialog shown so far; dialogs is the index of the first one
            // not yet printed.
            for (; dialogs < shown.size(); dialogs++, changed = true) {
                System.out.println("dialog: " + texts(shown.get(dialogs).getWindow().getDecorView()));
            }
            // Only the latest toast's text is available, so when several toasts appear in one
            // round, only the last one is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                changed = true;
            }
            quiet = changed ? 0 : quiet + 1;
        }
    }

    private void start(Intent intent) throws Exception {
        // An intent without a component names no class of this app to build, so it is only
        // printed.
        if (intent.getComponent() == null) {
            System.out.println("intent for another app: " + intent);
            return;
        }
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before its texts are read.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(screen);
        System.out.println("== screen: " + screen.get().getLocalClassName());
        System.out.println("shows: " + texts(screen.get().getWindow().getDecorView()));
    }

    /**
     * Walks the view tree depth first and joins the visible text. A WebView gives the url it last
     * loaded, and a TextView gives its text; buttons are TextViews too. A hidden view is skipped
     * together with all its children.
     */
    private static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof WebView) return "[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "] ";
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\" ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
