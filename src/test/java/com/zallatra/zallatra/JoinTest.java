/*
 * Drives QrScan through each way of joining: a typed six-digit code, a camera scan once the
 * permission is granted, and a link that the browser hands to QrScan. It also tests the six code
 * boxes (VerifyCodeFrag) with clipboard paste and delete. Error cases cover a short code, which
 * sends nothing, an unknown code and a stopped server. The scanner skips links on other hosts,
 * accepts three link forms, and on back returns to the first screen and releases the camera.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;

import com.zallatra.zallatra.misc.VerifyCodeFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Joining by a typed code, a scanned QR code and a link, and the rules they rest on. */
public class JoinTest extends QrScanTestBase {

    @Test
    public void typedCodeJoinsTheConference() throws Exception {
        serveSample();
        open();
        enterCode("482915");
        assertJoined("sco482915");
        assertEquals("Example Forum on Urban Gardening", storedConference().getName());
    }

    @Test
    public void typedCodeErrors() throws Exception {
        serveSample();
        open();
        // Five digits are not sent, so no dialog of any kind appears.
        enterCode("48291");
        idle();
        assertNull(ShadowDialog.getLatestDialog()); // not even "please wait"
        assertNull(shadowOf(qr).peekNextStartedActivity());

        enterCode("999999");
        assertEquals(text(R.string.server_qr_wrong_code), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // With no server listening, the same valid code now fails with the connection error and
        // starts nothing.
        server.stop();
        server = null;
        enterCode("482915");
        assertEquals(text(R.string.server_connection_error), dialogMessage());
        assertNull(shadowOf(qr).peekNextStartedActivity());
    }

    @Test
    public void copiedSixDigitCodeFillsTheBoxes() throws Exception {
        open();
        ClipboardManager clipboard = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        VerifyCodeFrag boxes = (VerifyCodeFrag) view(R.id.cvDigits);

        // "12-345" holds only five digits, so the boxes stay empty; back closes the code entry
        // before the next try.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "12-345"));
        tap(R.id.btnEnterCode);
        assertEquals("", shownCode());
        qr.onBackPressed();

        // The digits of "(123) 456" are six once the other characters are dropped, so they fill
        // the boxes and the clipboard is then cleared.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "(123) 456"));
        tap(R.id.btnEnterCode);
        assertEquals("123456", shownCode());
        assertEquals("123456", boxes.getCode());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void scannedCodeJoinsTheConference() throws Exception {
        serveSample();
        open();
        tap(R.id.btnQrCode);
        // The first tap asks for the camera permission rather than opening the scanner.
        ShadowActivity.PermissionsRequest request = shadowOf(qr).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Removes the permission screen from the started-activity queue so that later checks see
        // only the conference.
        shadowOf(qr).getNextStartedActivity(); // the system's permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        qr.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(R.id.clScan));
        assertTrue(shadowOf(camera()).isPreviewing());

        showToCamera("sco517304");
        assertJoined("sco517304");
        // After the scan the first screen shows again.
        assertTrue(shown(R.id.clFirst));
    }

    @Test
    public void scannerSkipsOtherCodesTakesTheLinkFormsAndBackLeavesIt() throws Exception {
        serveSample();
        // Granted before the screen opens, so each tap opens the scanner at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        // Three host and path forms, each carrying the code in its id parameter.
        String[][] links = {
                {"https://talk.example/conf?id=sco482915", "sco482915"},
                {"https://meet.talk.example/conf?id=sco517304", "sco517304"},
                {"https://meet.talk.example/conf.php?id=sco482915", "sco482915"}};
        for (String[] link : links) {
            tap(R.id.btnQrCode);
            // A link on another host is skipped: the scanner stays open and nothing is started.
            showToCamera("https://example.org/conf?id=sco730561");
            assertTrue(shown(R.id.clScan));
            assertNull(shadowOf(qr).peekNextStartedActivity());
            showToCamera(link[0]);
            assertJoined(link[1]);
        }

        tap(R.id.btnQrCode);
        Camera camera = camera();
        // Back from the scanner goes to the first screen, releases the camera and does not finish
        // the activity.
        qr.onBackPressed();
        assertTrue(shown(R.id.clFirst));
        assertFalse(shown(R.id.clScan));
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(qr.isFinishing());
    }

    @Test
    public void linkOpensTheScannerWhichJoins() throws Exception {
        serveSample();
        Context app = RuntimeEnvironment.getApplication();
        // Each form resolves through the manifest to QrScan when sent as a browsable VIEW intent.
        for (String link : new String[]{"https://talk.example/conf?id=sco482915",
                "https://meet.talk.example/conf?id=sco482915", "https://meet.talk.example/conf.php?id=sco482915"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
            assertEquals(link, QrScan.class.getName(), target.activityInfo.name);
        }
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.talk.example/conf.php?id=sco517304"))
                .setClassName(app, QrScan.class.getName()));
        assertJoined("sco517304");
    }

    @Test
    public void codeBoxesHoldTheCodeTheyShow() throws Exception {
        open();
        VerifyCodeFrag boxes = (VerifyCodeFrag) view(R.id.cvDigits);
        // setCode fills all six boxes, while the five-digit code on the next call is ignored.
        boxes.setCode("123456");
        assertEquals("123456", shownCode());
        boxes.setCode("98765"); // not six digits: ignored
        assertEquals("123456", boxes.getCode());

        tap(R.id.btnEnterCode);
        // Focus is on the last box, so two deletes remove 6 and 5 and leave 1234.
        assertTrue(view(R.id.et_digit6).requestFocus());
        for (int i = 0; i < 2; i++) {
            focusedBox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
        assertEquals("1234", shownCode());
        assertEquals("1234", boxes.getCode());
        tap(R.id.btnStart);
        assertNull(ShadowDialog.getLatestDialog()); // four digits are not sent

        // An empty string is accepted, unlike five digits, and clears the boxes.
        boxes.setCode("");
        assertEquals("", shownCode());
        assertEquals("", boxes.getCode());
    }
}
