/*
 * Robolectric tests of the secured-conference flow for code 730561. After the code is entered, the
 * app must show an email dialog whose message is security_need_email. The answer must be stored
 * trimmed and lower-cased, and the conference must be joined. When the first answer is refused,
 * the dialog must come back with security_wrong_email, keep that answer in the box, and accept a
 * second answer.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zallatra.zallatra.misc.HelperFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A secured conference asks for an email, which the conference's WebSocket carries. */
public class SecuredJoinTest extends QrScanTestBase {
    /**
     * These tests type only the digits 730561, yet they expect the joined board to be this code
     * with the sco prefix.
     */
    private static final String BOARD = "sco730561"; // the sample's secured conference

    @Test
    public void securedConferenceAsksForTheEmailAndJoinsWithIt() throws Exception {
        serveSample();
        open();
        enterCode("730561");
        assertEquals(text(R.string.security_need_email), dialogMessage());
        answerEmail("  Anna.Berg@Example.COM ");
        assertEquals("anna.berg@example.com", HelperFactory.getAppSettings(R.string.USER_EMAIL));
        Intent conference = assertJoined(BOARD);

        ConferenceActivity screen = Robolectric.buildActivity(ConferenceActivity.class, conference).setup().get();
        // The check that the activity is not finishing runs only after exactly one connection for
        // BOARD is counted.
        waitFor(() -> server.onlineCount(BOARD) == 1);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedEmailBringsTheQuestionBackWithTheServersReason() throws Exception {
        serveSample();
        open();
        enterCode("730561");
        dialogMessage();
        answerEmail("guest@example.com");
        conferenceEndsAndReturns(assertJoined(BOARD));
        assertEquals(text(R.string.security_wrong_email), dialogMessage());
        // The refused answer stays in the box, so the user edits it rather than retyping it.
        assertEquals("guest@example.com", emailBox().getText().toString());

        answerEmail("board@example.com");
        assertJoined(BOARD);
    }

    private static EditText emailBox() {
        // This reads whichever dialog was shown last, so it only finds edtEmail while the email
        // dialog is the newest one.
        return ShadowDialog.getLatestDialog().findViewById(R.id.edtEmail);
    }

    private static void answerEmail(String email) {
        emailBox().setText(email);
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
