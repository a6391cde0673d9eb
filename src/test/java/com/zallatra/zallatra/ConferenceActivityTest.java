/*
 * Runs ConferenceActivity as QrScan would. A conference is fetched through RequestApi (or parsed
 * locally for the VCS cases) and saved to the database, then the screen is built with an empty
 * intent. Helpers measure the language RecyclerView by hand to read its rows, tap them and read
 * the status text; effects on the server are checked by polling with waitFor. Every opened
 * controller is kept so the @After hook can destroy it. Agora and OpenTok are observed through
 * their static current channel and session.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.serverrequest.RequestApi;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The conference screen, started as QrScan starts it, the server stand-in on the other end. */
public class ConferenceActivityTest extends AppTestBase {
    /**
     * Holds every controller that open builds, plus the one recreated from saved state, so
     * destroyScreens reaches all of them.
     */
    private final List<ActivityController<ConferenceActivity>> opened = new ArrayList<>();

    /** Ends what a test left open: its WebSocket would otherwise go on reconnecting. */
    @After
    public void destroyScreens() {
        for (ActivityController<ConferenceActivity> c : opened) {
            // Skips controllers that are already destroyed, so a test that destroys its own screen
            // is not destroyed again.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so values must not hold quotes. vcs
     * goes in unquoted as a JSON boolean, and beginDate and endDate are text such as now-1h or
     * now+1d.
     */
    private static String conference(String qrCode, String name, String url, boolean vcs, String endDate, String rooms) {
        return "{\"qrCode\":\"" + qrCode + "\",\"name\":\"" + name + "\",\"lector\":false,\"resonanceSecured\":false,"
                + "\"secured\":false,\"logo\":\"\",\"url\":\"" + url + "\",\"VCS\":" + vcs + ",\"beginDate\":\"now-1h\","
                + "\"endDate\":\"" + endDate + "\",\"rooms\":[" + rooms + "]}";
    }

    /**
     * For example room(2, "de", "agora") gives id 2, token t2 and channel c-de, so a test can
     * expect a channel from the language alone.
     */
    private static String room(int id, String lang, String provider) {
        return "{\"id\":" + id + ",\"langId\":\"" + lang + "\",\"mediaProvider\":\"" + provider
                + "\",\"appId\":\"app\",\"token\":\"t" + id + "\",\"channel\":\"c-" + lang + "\"}";
    }

    /**
     * minApi 1 equals Constant.minApi of this build.
     */
    private void serveConferences(String... conferences) throws Exception {
        serve("{\"minApi\":1,\"conferences\":[" + String.join(",", conferences) + "]}");
    }

    /** Stores the conference as QrScan does and builds the screen with QrScan's intent. */
    private ActivityController<ConferenceActivity> open(ConferenceNew conference) {
        // The screen's intent carries no extras, so the stored conference is all it has to go on.
        HelperFactory.getHelper().getDaoService().save(conference);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ConferenceActivity> controller = Robolectric.buildActivity(ConferenceActivity.class,
                new Intent(app, ConferenceActivity.class)).setup();
        // Runs what setup posted to the main looper before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(controller);
        return controller;
    }

    /** Fetches the conference from the server as QrScan does (GET main/code), then opens it. */
    private ActivityController<ConferenceActivity> open(String qrCode) throws Exception {
        // execute() runs the request on the test thread and returns once the answer is in, so no
        // looper idling is needed here.
        return open(RequestApi.Factory.create().getQrCodeConfNew(qrCode).execute().body().getData());
    }

    private static List<View> rows(ConferenceActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // RecyclerView creates its row children only while laid out, so it is measured and laid
        // out at 1080x1920 by hand. Rows beyond that height are not bound and do not show up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> languages(ConferenceActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) names.add(text(row, R.id.tvName));
        return names;
    }

    /** Taps a language in the list, opening the list first from the language row if it is closed. */
    private static void choose(ConferenceActivity activity, String language) {
        // The list is not in the view tree while closed, so findViewById gives null and the
        // language row is clicked to open it.
        if (activity.findViewById(R.id.list) == null) {
            activity.findViewById(R.id.llListenerLangFrom).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (View row : rows(activity)) {
            if (text(row, R.id.tvName).equals(language)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Names the rows that were found, to show what the list held.
        throw new AssertionError("no language " + language + " in " + languages(activity));
    }

    private static String status(ConferenceActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.tvOnline);
    }

    @Test
    public void agoraConferenceJoinsTheChosenRoomShowsItAndEndsOnCancel() throws Exception {
        serveConferences(conference("sco111111", "Agora Night", "", false, "now+1d",
                room(1, "en", "agora") + "," + room(2, "de", "agora")));
        ActivityController<ConferenceActivity> controller = open("sco111111");
        ConferenceActivity activity = controller.get();
        assertEquals("Agora Night", text(activity.getWindow().getDecorView(), R.id.tvConfInfo));
        assertEquals(List.of("English", "Deutsch"), languages(activity));
        choose(activity, "Deutsch");
        // Room 2 is the Deutsch row, so its channel c-de is what the engine joined.
        assertEquals("c-de", RtcEngine.currentChannel());
        assertEquals("Deutsch", text(activity.getWindow().getDecorView(), R.id.listenerLangFrom));
        assertNotNull(((ImageView) activity.findViewById(R.id.imgFlag)).getDrawable());
        assertEquals("de", HelperFactory.getAppSettings(R.string.mainConfLang));
        // The language report reaches the server off the main thread, so the test polls until the
        // server records it for this device id.
        waitFor(() -> "de".equals(server.listenerLanguage("sco111111", DEVICE_ID)));
        // No remote user has joined yet; user 7 joining below is what turns the status to online.
        assertEquals(activity.getString(R.string.conference_status_offline), status(activity));
        RtcEngine.currentEventHandler().onUserJoined(7, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.conference_status_online), status(activity));

        // the foreground service the screen started shows the conference's name and leads back to it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<OnlineForegroundService> service =
                Robolectric.buildService(OnlineForegroundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Agora Night", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel of importance NONE would hide the notification, so any higher level passes.
        assertTrue(manager.getNotificationChannel(notification.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertEquals(ConferenceActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen stops the same service it started.
        assertEquals(started.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void openTokRoomConnectsCountsStreamsAndSwitchesLanguage() throws Exception {
        // the English room is an Agora one: picking Russian after it leaves its channel
        serveConferences(conference("sco222222", "Tok Talk", "", false, "now+1d",
                room(1, "en", "agora") + "," + room(2, "ru", "opentok") + "," + room(3, "fr", "opentok")));
        ConferenceActivity activity = open("sco222222").get();

        choose(activity, "English");
        assertEquals("c-en", RtcEngine.currentChannel());
        choose(activity, "Русский");
        assertNull(RtcEngine.currentChannel());
        Session ru = Session.current();
        // The OpenTok session id is the room's channel, c-ru for room 2.
        assertEquals("c-ru", ru.getSessionId());
        waitFor(() -> "ru".equals(server.listenerLanguage("sco222222", DEVICE_ID)));
        // Two streams give a count of 2. Dropping one leaves 1 and the status stays online;
        // dropping the second gives 0 and offline.
        Stream one = new Stream("one"), two = new Stream("two");
        ru.getSessionListener().onStreamReceived(ru, one);
        ru.getSessionListener().onStreamReceived(ru, two);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.conference_status_online), status(activity));
        ru.getSessionListener().onStreamDropped(ru, one);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.conference_status_online), status(activity));
        ru.getSessionListener().onStreamDropped(ru, two);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.conference_status_offline), status(activity));

        // another language: a new session on that room's channel, reported to the server
        choose(activity, "Français");
        assertEquals("c-fr", Session.current().getSessionId());
        assertEquals("Français", text(activity.getWindow().getDecorView(), R.id.listenerLangFrom));
        waitFor(() -> "fr".equals(server.listenerLanguage("sco222222", DEVICE_ID)));

        // Leaving through back finishes the activity, as the cancel button does in the Agora test.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverExitEndsTheConference() throws Exception {
        serveConferences(conference("sco333333", "Short", "", false, "now+2s", room(1, "en", "agora")));
        ConferenceActivity activity = open("sco333333").get();
        // waitFor tries for up to 200 rounds of 25 ms, some 5 s, which covers the 2 s until the
        // conference's end.
        waitFor(activity::isFinishing);
    }

    /**
     * Parses the conference locally with Gson, so no server is needed. VCS is true, beginDate is 0
     * in place of now-1h, and endDate is the given epoch ms.
     */
    private static ConferenceNew vcs(String qrCode, long endDate) {
        return new Gson().fromJson(conference(qrCode, "Lecture", "", true, String.valueOf(endDate),
                room(1, "en", "agora")).replace("now-1h", "0"), ConferenceNew.class);
    }

    @Test
    public void vcsConferenceEndsFiveMinutesAfterItsEndDate() throws Exception {
        // no server: its own exit at the end date would end the conference first
        long fiveMinutes = TimeUnit.MINUTES.toMillis(5);
        // An end date 5 min 1 s ago is past the five-minute grace, so the screen is finishing
        // right after setup.
        assertTrue(open(vcs("sco444444", System.currentTimeMillis() - fiveMinutes - 1000)).get().isFinishing());

        // An end date 5 min minus 4 s ago leaves about 4 s of grace, so the screen starts but has
        // to end within the loop below.
        ActivityController<ConferenceActivity> controller = open(vcs("sco444445", System.currentTimeMillis() - fiveMinutes + 4000));
        ConferenceActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        choose(activity, "English");
        assertEquals("c-en", RtcEngine.currentChannel());
        // the screen is off: the conference goes on in a stopped activity with its state saved
        controller.pause().stop().saveInstanceState(new Bundle());
        // Up to 40 rounds, each sleeping 250 ms of real time and running 10 s of looper time, so
        // delayed end checks come due by either clock. That is about 10 s of real time in all.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        }
        assertTrue(activity.isFinishing());
        // Ending the conference also left the Agora channel.
        assertNull(RtcEngine.currentChannel());
        controller.destroy();

        // destroyed before its end, as by a rotation: its end check stops with it
        ActivityController<ConferenceActivity> rotated = open(vcs("sco444446", System.currentTimeMillis() + 60000));
        rotated.pause().stop().destroy();
        // Reads the activity's private mHandler by reflection to see that mVcsEndChecker is no
        // longer queued on it.
        Handler checks = ReflectionHelpers.getField(rotated.get(), "mHandler");
        assertFalse(checks.hasCallbacks(rotated.get().mVcsEndChecker));
    }

    @Test
    public void logoAndSurveyButtonShowWhenGivenAndTheButtonOpensTheUrl() throws Exception {
        // The first conference has a survey URL and, by replacing its empty logo, a logo URL; the
        // second has neither.
        serveConferences(conference("sco555555", "Survey Day", "https://talk.example/survey", false, "now+1d",
                room(1, "en", "agora")).replace("\"logo\":\"\"", "\"logo\":\"https://talk.example/logo.png\""),
                conference("sco666666", "No Survey", "", false, "now+1d", room(1, "en", "agora")));
        ConferenceActivity activity = open("sco555555").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvLogoPlace).getVisibility());
        activity.findViewById(R.id.btnAlternative).performClick();
        // The survey button first asks in a dialog; only its positive button opens the URL.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The URL is opened with ACTION_VIEW, leaving the choice of app to the system.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://talk.example/survey"), view.getData());

        ConferenceActivity plain = open("sco666666").get();
        // Empty url and logo strings hide both views with GONE, so they take no space.
        assertEquals(View.GONE, plain.findViewById(R.id.btnAlternative).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.cvLogoPlace).getVisibility());
    }

    @Test
    public void theLanguageListComesBackAfterTheSystemEndedTheApp() throws Exception {
        serveConferences(conference("sco888888", "Restored", "", false, "now+1d", room(1, "en", "agora") + "," + room(2, "de", "agora")));
        ActivityController<ConferenceActivity> controller = open("sco888888");
        Bundle state = new Bundle();
        // The screen is stopped, saved and destroyed in this order, as the system does before
        // ending the process.
        controller.pause().stop().saveInstanceState(state).destroy();
        // the saved state goes through a Parcel, as it does when the process is ended
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // Read with the test's class loader so that any app classes in the state can be rebuilt.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        ActivityController<ConferenceActivity> again = Robolectric.buildActivity(ConferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConferenceActivity.class)).setup(restored);
        // Added by hand because it was built here rather than through open.
        opened.add(again);
        assertEquals(List.of("English", "Deutsch"), languages(again.get()));
    }

    @Test
    public void headsetNoticeFollowsThePlug() throws Exception {
        serveConferences(conference("sco777777", "Plug", "", false, "now+1d", room(1, "en", "agora")));
        ConferenceActivity activity = open("sco777777").get();
        View notice = activity.findViewById(R.id.tvHeadset);
        // INVISIBLE keeps the notice's space in the layout while it is hidden.
        assertEquals(View.INVISIBLE, notice.getVisibility());
        // ACTION_HEADSET_PLUG carries state 1 for plugged in and 0 for unplugged. The screen's
        // receiver gets the broadcast once the looper runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, notice.getVisibility());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }
}
