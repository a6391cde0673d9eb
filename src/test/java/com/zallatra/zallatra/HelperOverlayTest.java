/*
 * Walks the first-run helper overlay on QrScan. Once the window has focus it shows the enter-code,
 * QR and order steps in turn, each closed by Next. The other-conference step appears only after a
 * conference is stored and the screen returns from it. The test checks that the highlighted copy
 * of that button is mostly orange, then reopens the activity to show that no step appears a second
 * time.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** The first-run helper over QrScan, four steps, each shown once. */
public class HelperOverlayTest extends QrScanTestBase {
    @Test
    public void helperStepsShowOnceEachAndNextAdvances() throws Exception {
        serveSample();
        open();
        // The overlay is placed only after the window gains focus.
        controller.windowFocusChanged(true);
        assertStep(R.string.helper_enter_code_title);
        tap(R.id.btnNext);
        assertStep(R.string.helper_qr_title);
        tap(R.id.btnNext);
        // "other conferences" waits until a conference is stored
        assertStep(R.string.helper_order_title);
        tap(R.id.btnNext);
        assertFalse(shown(R.id.rlHelper));

        enterCode("482915");
        Intent conference = assertJoined("sco482915");
        // Losing focus and stopping stands in for the conference activity covering the screen.
        controller.windowFocusChanged(false).pause().stop();
        shadowOf(qr).receiveResult(conference, Activity.RESULT_OK, new Intent());
        controller.restart().resume().windowFocusChanged(true);
        assertStep(R.string.helper_other_conference_title);
        // the highlighted copy of the button is an orange button
        Bitmap copy = ((BitmapDrawable) ((ImageView) view(R.id.imgHelp)).getDrawable()).getBitmap();
        // Counts near-opaque pixels with strong red and almost no blue; more than half of all
        // pixels must qualify.
        int orange = 0;
        for (int x = 0; x < copy.getWidth(); x++) {
            for (int y = 0; y < copy.getHeight(); y++) {
                int pixel = copy.getPixel(x, y);
                if (Color.alpha(pixel) > 200 && Color.red(pixel) > 200 && Color.blue(pixel) < 40) orange++;
            }
        }
        assertTrue(orange * 2 > copy.getWidth() * copy.getHeight());
        tap(R.id.btnNext);
        assertFalse(shown(R.id.rlHelper));

        // A fresh activity with focus and a drained main looper would show any pending step, so
        // the hidden overlay shows that all four steps were marked done.
        controller.pause().stop().destroy();
        open();
        controller.windowFocusChanged(true);
        idle();
        assertFalse(shown(R.id.rlHelper));
    }

    /**
     * Checks that the overlay is visible and that its title is the given string.
     */
    private void assertStep(int title) {
        assertTrue(shown(R.id.rlHelper));
        assertEquals(text(title), ((TextView) view(R.id.tvHelperTitle)).getText().toString());
    }
}
