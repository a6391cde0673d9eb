/*
 * Checks through Robolectric the QrScan screen's list of conferences joined before. A joined code
 * is stored, re-read from the served data each time the screen resumes, and shown as a row that
 * joins again when tapped. Other tests cover a conference that has not yet started, which fills
 * the list with its start date instead of launching, and a group code whose conferences make up
 * the list. They also cover an unknown group code and a served minApi of 2, which brings up the
 * old-API dialog on each of three paths. Each test builds its own served JSON from data() and the
 * FORUM template.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.misc.HelperFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The stored conference list, group codes and the version check. */
@Config(qualifiers = "h900dp") // room for a group's three rows
public class ConferenceListTest extends QrScanTestBase {
    /**
     * Only the name (%s) and minApi (%d) vary, so a test can serve the same code and room again
     * under a new name or API level; beginDate is given relative to now, one hour back, so the
     * conference counts as started.
     */
    private static final String FORUM = """
            {"qrCode": "sco482915", "name": "%s", "beginDate": "now-1h", "minApi": %d,
             "rooms": [{"id": 1, "langId": "en", "mediaProvider": "agora"}]}""";

    /**
     * Wraps the given conference objects in the conferences array; for example data(a, b) gives
     * {"conferences": [a,b]}, and no arguments give an empty array.
     */
    private static String data(String... conferences) {
        return "{\"conferences\": [" + String.join(",", conferences) + "]}";
    }

    @Test
    public void storedCodesAreRefreshedOnEveryResumeAndTheListJoins() throws Exception {
        // minApi 1 lets the join through, while the last test shows that 2 is refused.
        serve(data(String.format(FORUM, "Forum", 1)));
        open();
        // Nothing is stored before the first join, so the other-conferences button stays hidden.
        assertFalse(shown(R.id.btnOtherConferences));
        enterCode("482915");
        Intent conference = assertJoined("sco482915");

        // The server is replaced by one with a renamed conference while the screen is stopped, so
        // the new name can only arrive through the refresh on resume.
        controller.pause().stop();
        server.stop();
        serve(data(String.format(FORUM, "Forum, day 2", 1)));
        // Hands back the conference activity's result as if the user had left it, before the
        // screen restarts.
        shadowOf(qr).receiveResult(conference, Activity.RESULT_OK, new Intent());
        controller.restart().resume();
        // The refresh completes after resume returns, so the test polls until the stored summary
        // carries the new name.
        waitFor(() -> HelperFactory.getHelper().getDaoService().listSmallConfInfo().get(0).getName().equals("Forum, day 2"));
        assertTrue(shown(R.id.btnOtherConferences));
        tap(R.id.btnOtherConferences);
        assertTrue(shown(R.id.clConferencesList));
        waitFor(() -> rowTexts(R.id.tvConfInfo).equals(List.of("Forum, day 2")));

        // Tapping the row joins the same code again without typing it.
        list().getChildAt(0).performClick();
        assertJoined("sco482915");
    }

    @Test
    public void conferenceNotYetStartedShowsItsStartDate() throws Exception {
        long begin = 4072185000000L; // 2099-01-15 18:30 UTC
        serve(data("""
                {"qrCode": "sco264807", "name": "Lecture Night", "VCS": true, "beginDate": %d,
                 "rooms": [{"id": 1, "langId": "en", "mediaProvider": "agora"}]}""".formatted(begin)));
        open();
        enterCode("264807");
        // VCS true with a begin date far ahead gives the not-started dialog and opens the list
        // instead of launching the conference.
        assertEquals(text(R.string.vcs_not_started), dialogMessage());
        assertTrue(shown(R.id.clConferencesList));
        waitFor(() -> list().getChildCount() == 1);
        TextView date = list().getChildAt(0).findViewById(R.id.tvDateInfo);
        assertEquals(View.VISIBLE, date.getVisibility());
        // The expected label uses the same short-date and default-time formats in the default
        // locale, so the check holds whatever locale the tests run in.
        assertEquals(qr.getString(R.string.vcs_not_started_label,
                DateFormat.getDateInstance(DateFormat.SHORT).format(begin),
                DateFormat.getTimeInstance().format(begin)), date.getText().toString());
        assertNull(shadowOf(qr).peekNextStartedActivity());
    }

    @Test
    public void groupCodeShowsItsConferences() throws Exception {
        serveSample();
        open();
        enterCode("004417");
        waitFor(() -> shown(R.id.clConferencesList) && list().getChildCount() == 3);
        List<String> names = rowTexts(R.id.tvConfInfo);
        // containsAll leaves the row order unchecked; names.toString() is the failure message, so
        // a failure shows the rows actually laid out.
        assertTrue(names.toString(), names.containsAll(List.of("Example Forum on Urban Gardening",
                "Fictional Harbour Tech Summit", "Demo Lecture Series: Opening Night")));
        assertTrue(shown(R.id.btnOtherConferences));
    }

    @Test
    public void unknownGroupCodeIsAWrongCode() throws Exception {
        serveSample();
        open();
        // A group-style code that the server does not know shows the wrong-code dialog and leaves
        // both list views hidden.
        enterCode("009999");
        assertEquals(text(R.string.server_qr_wrong_code), dialogMessage());
        assertFalse(shown(R.id.btnOtherConferences));
        assertFalse(shown(R.id.clConferencesList));
    }

    @Test
    public void newerServerApiShowsTheOldApiDialogOnWebSocketRefreshAndLookup() throws Exception {
        serve(data(String.format(FORUM, "Forum", 1)));
        open();
        enterCode("482915");
        Intent conference = assertJoined("sco482915");
        server.stop();
        serve(data(String.format(FORUM, "Forum", 2)));

        // Returning from the conference is the first path to hit the old-API dialog.
        conferenceEndsAndReturns(conference);
        assertEquals(text(R.string.old_api), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // A pause and resume, which refreshes the stored codes, is the second path.
        controller.pause().resume();
        assertEquals(text(R.string.old_api), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // A typed lookup of the same code is the third path, and it still starts nothing.
        enterCode("482915");
        assertEquals(text(R.string.old_api), dialogMessage());
        assertNull(shadowOf(qr).peekNextStartedActivity());
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.listConf);
    }

    /**
     * Collects the text of view id from each laid-out child in child order; rows the RecyclerView
     * has not laid out are not included.
     */
    private List<String> rowTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(((TextView) list().getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
