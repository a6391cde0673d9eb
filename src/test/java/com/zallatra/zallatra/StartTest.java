/*
 * A Robolectric test of the app's launcher activity. It checks that the splash screen shows the
 * app name and starts QrScan after 3000 ms. It also checks that a result other than cancel makes
 * the splash open QrScan exactly once more, and that a cancel result finishes the splash.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher shows the splash screen, opens QrScan after 3 s and closes when it is cancelled. */
public class StartTest extends AppTestBase {
    @Test
    public void splashOpensScannerAfterThreeSecondsAndClosesWhenItIsCancelled() throws Exception {
        // The activity class comes from the manifest's launch intent rather than being named here,
        // so the test follows whichever activity the package launches.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity splash = controller.get();
        assertTrue(showsText(splash.getWindow().getDecorView(), app.getString(R.string.app_name)));

        // The two idle steps bracket the delay. Nothing may start by 2900 ms, and QrScan must have
        // started by 3000 ms, so the delay has to fall within that last 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // peek leaves the queue unchanged, while getNextStartedActivity below removes the start it
        // returns. Because of that, later checks see only starts made after this one.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent scanner = shadowOf(splash).getNextStartedActivity();
        assertEquals(QrScan.class.getName(), scanner.getComponent().getClassName());

        // the scanner covers the splash; a result other than cancel opens it again, once
        controller.pause().stop();
        // The RESULT_OK result is delivered while the splash is stopped, as it would be while the
        // scanner covers it.
        shadowOf(splash).receiveResult(scanner, Activity.RESULT_OK, null);
        controller.restart().resume().pause();
        // Four seconds is longer than the 3 s splash delay, so a second timer-driven start would
        // also be queued by now. The next two lines require exactly one new QrScan start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(QrScan.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());

        assertFalse(splash.isFinishing());
        shadowOf(splash).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    private static boolean showsText(View v, String text) {
        // A view that is not VISIBLE counts as hidden together with its whole subtree, because its
        // children are never visited.
        if (v.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares characters only, so a styled CharSequence with the same text
        // still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
