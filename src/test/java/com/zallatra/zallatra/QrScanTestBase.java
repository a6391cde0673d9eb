package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.ConferenceNew;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** QrScan driven as a user drives it: taps, typed digits, camera frames, dialogs. */
public abstract class QrScanTestBase extends AppTestBase {
    protected ActivityController<QrScan> controller;
    protected QrScan qr;

    /** stubs/server/data.json: open sco482915 and sco517304, secured sco730561, VCS sco264807, group sco004417. */
    protected void serveSample() throws IOException {
        serve(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
    }

    protected QrScan open(Intent intent) {
        controller = Robolectric.buildActivity(QrScan.class, intent).setup();
        qr = controller.get();
        return qr;
    }

    protected QrScan open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), QrScan.class));
    }

    protected View view(int id) {
        return qr.findViewById(id);
    }

    protected void tap(int id) {
        assertTrue(view(id).performClick());
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Types the digits into the code boxes, starting in the first one, then taps Start. */
    protected void enterCode(String digits) {
        tap(R.id.btnEnterCode);
        assertTrue(shown(R.id.clEnterCode));
        assertTrue(view(R.id.et_digit1).requestFocus());
        for (char c : digits.toCharArray()) {
            focusedBox().setText(String.valueOf(c));
        }
        tap(R.id.btnStart);
    }

    private static final int[] BOXES = {R.id.et_digit1, R.id.et_digit2, R.id.et_digit3, R.id.et_digit4, R.id.et_digit5, R.id.et_digit6};

    /** What the six code boxes show. */
    protected String shownCode() {
        StringBuilder code = new StringBuilder();
        for (int id : BOXES) code.append(((EditText) view(id)).getText());
        return code.toString();
    }

    /** The code box that has the focus. */
    protected EditText focusedBox() {
        for (int id : BOXES) {
            if (view(id).isFocused()) return (EditText) view(id);
        }
        throw new AssertionError("no code box has the focus");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity QrScan starts, once it has started one. */
    protected Intent started() {
        waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
        return shadowOf(qr).getNextStartedActivity();
    }

    /** Asserts that QrScan opened the conference screen on the stored conference; returns its intent. */
    protected Intent assertJoined(String qrCode) {
        Intent next = started();
        assertEquals(ConferenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(qrCode, storedConference().getQrCode());
        return next;
    }

    /** Runs the conference screen QrScan started until the server ends it, and hands its result back. */
    protected void conferenceEndsAndReturns(Intent conference) {
        ConferenceActivity screen = Robolectric.buildActivity(ConferenceActivity.class, conference).setup().get();
        waitFor(screen::isFinishing);
        shadowOf(qr).receiveResult(conference, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected static ConferenceNew storedConference() {
        return HelperFactory.getHelper().getDaoService().getConference();
    }

    /** Waits for an alert dialog (not the "please wait" one) and returns its message. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    protected String text(int res) {
        return qr.getString(res);
    }

    /** The camera QrScan opened: the one its preview view (misc.CameraPreview) shows. */
    protected Camera camera() {
        ViewGroup preview = (ViewGroup) view(R.id.ffPreview);
        assertEquals(1, preview.getChildCount());
        Camera camera = ReflectionHelpers.getField(preview.getChildAt(0), "camera");
        assertNotNull(camera);
        return camera;
    }

    /** Hands the camera's preview callback one 640x480 NV21 frame showing the text as a QR code. */
    protected void showToCamera(String text) throws Exception {
        int w = 640, h = 480;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 255);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) frame[(60 + y) * w + 140 + x] = 0;
            }
        }
        shadowOf(camera()).invokePreviewCallback(frame); // a no-op once the app dropped its callback
    }
}
