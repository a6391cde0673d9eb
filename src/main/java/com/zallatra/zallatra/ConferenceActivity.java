/*
 * Plays a conference's interpretation audio in the language the listener picks. On create, the
 * conference, its languages and its rooms are read from the DAO, a foreground service is started,
 * and a language list fragment is shown. A WebSocket reports the chosen room and receives control
 * messages that can finish the activity. Choosing a language picks the matching room and connects
 * through either the Agora event handler or an OpenTok Session that subscribes audio-only to each
 * stream. The subscriber map and the translator flag drive the online/offline status. A headset
 * receiver and an optional end-time poller run alongside, and every exit path tears down media,
 * socket and poller.
 */
package com.zallatra.zallatra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.zallatra.zallatra.agora.AGEventHandler;
import com.zallatra.zallatra.agora.AgoraEventHandler;
import com.zallatra.zallatra.audio.CustomAudioDevice;
import com.zallatra.zallatra.dao.DAOService;
import com.zallatra.zallatra.fragmnets.LangListFragment;
import com.zallatra.zallatra.handlers.ChooseLangHandler;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.Constant;
import com.zallatra.zallatra.model.Lang;
import com.zallatra.zallatra.model.LangNew;
import com.zallatra.zallatra.model.RoomNew;
import com.zallatra.zallatra.model.WSMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Acts as its own click, dialog, OpenTok session, Agora event and language-choice listener, so
 * every callback updates the same fields.
 */
public class ConferenceActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener, Session.SessionListener, AGEventHandler, ChooseLangHandler {
    private String LOG_TAG = getClass().getCanonicalName();

    private View clChecking, clConferenceInfo, listLanguages, llListenerLangFrom;
    private TextView tvConfInfo, tvOnline, listenerLangFrom, tvNoTranslators;
    /**
     * Static so the static showHeadSet and the static HeadSetReceiver can reach it; it holds the
     * view of the most recently created instance.
     */
    private static TextView tvHeadset;
    private Button btnAlternative;
    private ImageView imgLogo, imgFlag, imgTranslator;
    private View cvLogoPlace;
    private View clSelectLanguageHeader, ccListener;
    private LangListFragment langListFragment;

    /**
     * These three are overwritten from the selected room just before an OpenTok Session is built.
     */
    private String API_KEY = "";
    private String SESSION_ID = "";
    private String TOKEN = "";

    private WebSocket ws;
    private HeadSetReceiver myReceiver;
    private ArrayList<LangNew> langList;
    private DAOService daoService;
    private Session mSession;
    /**
     * Keyed by OpenTok stream; its size decides the online status in OpenTok mode, and it is
     * replaced with an empty map on every disconnect.
     */
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();

    /**
     * A language id compared against both room langIds and LangNew ids.
     */
    private String mainLang;
    /**
     * Starts empty so the first non-empty choice from the fragment always counts as a change and
     * connects.
     */
    private String oldLang = "";
    private Intent serviceIntent;
    private boolean isAgora = false;

    private ConferenceNew conferenceNew = null;
    private List<RoomNew> rooms = null;
    private RoomNew selectedRoom = null;
    private boolean isLanguageSelectScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be bound before checkOnStart touches them, and
        // checkOnStart sets conferenceNew, which reDraw and startWS read.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_conference);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        daoService = HelperFactory.getHelper().getDaoService();
        prepareStatic();
        checkOnStart();
        reDraw();
        startWS();
    }

    /**
     * Poll period of the end-time checker, 10 seconds in milliseconds.
     */
    private int mInterval = 10 * 1000;
    private long endTime;

    void startVcsCheckingTask() {
        // Bound to the calling thread's looper; it is called from onCreate, so checks run on the
        // main thread.
        mHandler = new Handler();
        // Allows five minutes past the end, e.g. an end date of 1,000,000 ms gives endTime
        // 1,300,000 ms.
        endTime = conferenceNew.getEndDate() + (1000 * 60 * 5);
        // Runs the first check at once instead of after one interval.
        mVcsEndChecker.run();
    }

    void stopVcsCheckingTask() {
        // The handler only exists once the task has been started, so this is a no-op for
        // conferences without the VCS flag.
        if (mHandler != null) {
            mHandler.removeCallbacks(mVcsEndChecker);
        }
    }

    private Handler mHandler;

    /**
     * Reschedules itself every mInterval until the clock reaches endTime, then ends the conference
     * and stops posting.
     */
    Runnable mVcsEndChecker = new Runnable() {
        @Override
        public void run() {
            long timeNow = new Date().getTime();
            if (timeNow >= endTime) {
                endConference();
            } else {
                mHandler.postDelayed(mVcsEndChecker, mInterval);
            }
        }
    };


    /**
     * Set once by stopWs and never reset; every reconnect path checks it so a closing activity
     * does not reopen the socket.
     */
    private boolean isWsEnded = false;

    private void stopWs() {
        // The flag is raised before disconnecting so the resulting onDisconnected callback does
        // not schedule another reconnect, and pending reconnects are dropped.
        isWsEnded = true;
        reconnector.removeCallbacksAndMessages(null);
        if (ws != null) {
            ws.disconnect();
        }
    }

    /**
     * Sends only when a room is selected and the socket is open; otherwise onConnected sends it
     * after the next connection.
     */
    private void changeLangToWS() {
        if (selectedRoom != null) {
            if (ws != null && ws.isOpen()) {
                // The JSON is built by string concatenation with the room's langId and
                // mediaProvider inserted as they are.
                ws.sendText("{\"wtd\":\"lang\",\"langId\":\"" + selectedRoom.getLangId() + "\",\"mediaProvider\":\"" + selectedRoom.getMediaProvider() + "\"}");
            }
        }
    }

    /**
     * Created with the activity on the main thread, so reconnect attempts are posted there.
     */
    Handler reconnector = new Handler();
    Runnable reconnectToWS = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isWsEnded) {
                    // Builds a fresh socket from the old one's settings, since a closed socket
                    // cannot be reused, then connects without blocking.
                    ws = ws.recreate();
                    ws.connectAsynchronously();
                }
            } catch (IOException e) {
                String message = e.getLocalizedMessage();
                if (message != null) {
                    Log.e(LOG_TAG, message);
                }
            }
        }
    };

    private void startWS() {
        try {
            WebSocketFactory factory = new WebSocketFactory();
            // Connection attempts give up after 5000 ms, which then reaches onConnectError.
            factory.setConnectionTimeout(5000);
            // Secured conferences add the user's email, lower-cased and trimmed, as an extra path
            // segment after the QR code and the Android ID.
            if (conferenceNew.getSecured()) {
                String email = HelperFactory.getAppSettings(getString(R.string.USER_EMAIL));
                ws = factory.createSocket("wss://ws.conference-host.example/client/" + conferenceNew.getQrCode() + "/a" + HelperFactory.getAndroidID() + "/" + email.toLowerCase().trim());
            } else {
                ws = factory.createSocket("wss://ws.conference-host.example/client/" + conferenceNew.getQrCode() + "/a" + HelperFactory.getAndroidID());
            }
            // Listener callbacks run off the main thread, so each UI change below is posted with
            // runOnUiThread.
            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    Log.e(LOG_TAG, text);
                    try {
                        // Parse failures and cast failures are caught below and only logged, so
                        // one bad message does not disturb the socket.
                        WSMessage wsMessage = new Gson().fromJson(text, WSMessage.class);
                        String wtd = wsMessage.getWtd();
                        if (wtd != null) {
                            switch (wtd) {
                                case "minApi":
                                    // Gson reads a JSON number held in an Object field as a
                                    // Double; e.g. server 3.0 against a local minimum of 2 ends
                                    // with "needUpdate", while 2.0 hides the checking overlay.
                                    if ((Double) wsMessage.getData() > Constant.minApi) {
                                        runOnUiThread(() -> endConferenceWithError("needUpdate"));
                                    } else {
                                        runOnUiThread(() -> clChecking.setVisibility(View.GONE));
                                    }
                                    break;
                                // Each error code is returned to the caller as the "wtd" extra;
                                // "exit" ends without one, and unknown codes are ignored.
                                case "needEmail":
                                    runOnUiThread(() -> endConferenceWithError("needEmail"));
                                    break;
                                case "exit":
                                    runOnUiThread(() -> endConference());
                                    break;
                                case "wrongEmail":
                                    runOnUiThread(() -> endConferenceWithError("wrongEmail"));
                                    break;
                                case "emailAlreadyOnline":
                                    runOnUiThread(() -> endConferenceWithError("emailAlreadyOnline"));
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        String message = e.getLocalizedMessage();
                        if (message != null) {
                            Log.e(LOG_TAG, message);
                        }
                    }
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);
                    if (!isWsEnded) {
                        Random rand = new Random();
                        reconnector.postDelayed(reconnectToWS, rand.nextInt(2000) + 5000);
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    if (!isWsEnded) {
                        reconnector.postDelayed(reconnectToWS, 5000);
                    }
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    changeLangToWS();
                    super.onConnected(websocket, headers);
                }
            });
            ws.connectAsynchronously();
        } catch (IOException e) {
            String message = e.getLocalizedMessage();
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Uses RESULT_OK in both exit paths; the caller tells errors apart by the "wtd" extra, which
     * endConference never sets.
     */
    private void endConferenceWithError(String value) {
        closeAll();
        Intent intent = new Intent();
        intent.putExtra("wtd", value);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds every view field; it must run before any method that shows or hides views.
     */
    private void prepareStatic() {
        clChecking = findViewById(R.id.clChecking);
        clConferenceInfo = findViewById(R.id.clConferenceInfo);
        clSelectLanguageHeader = findViewById(R.id.clSelectLanguageHeader);
        ccListener = findViewById(R.id.ccListener);
        imgFlag = findViewById(R.id.imgFlag);
        tvOnline = findViewById(R.id.tvOnline);
        listLanguages = findViewById(R.id.listLanguages);
        imgLogo = findViewById(R.id.imgConfTopLogo);
        tvConfInfo = findViewById(R.id.tvConfInfo);
        cvLogoPlace = findViewById(R.id.cvLogoPlace);
        tvNoTranslators = findViewById(R.id.tvNoTranslators);
        tvHeadset = findViewById(R.id.tvHeadset);
        imgTranslator = findViewById(R.id.imgTranslator);

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnAlternative = findViewById(R.id.btnAlternative);
        btnAlternative.setOnClickListener(this);
        listenerLangFrom = findViewById(R.id.listenerLangFrom);
        listenerLangFrom.setOnClickListener(this);
        llListenerLangFrom = findViewById(R.id.llListenerLangFrom);
        llListenerLangFrom.setOnClickListener(this);
    }

    private void checkOnStart() {
        // The fragment is built once from this list and reused every time the list is shown again.
        langList = daoService.getNewLangForConference();
        langListFragment = LangListFragment.newInstance(langList);

        conferenceNew = daoService.getConference();
        // Unsecured conferences drop the checking overlay at once; secured ones keep it until a
        // "minApi" message allows the app version.
        if (!conferenceNew.getSecured()) {
            clChecking.setVisibility(View.GONE);
        }
        myReceiver = new HeadSetReceiver();
        prepareAllNew();
        // getVCS returns a Boolean that may be null, which is treated as off.
        if (conferenceNew.getVCS() != null && conferenceNew.getVCS()) {
            startVcsCheckingTask();
        }
    }

    private void prepareAllNew() {
        llListenerLangFrom.setVisibility(View.VISIBLE);

        // Keeps a foreground service running, named after the conference, while listening;
        // onDestroy stops it.
        serviceIntent = new Intent(this, OnlineForegroundService.class);
        serviceIntent.putExtra(getString(R.string.CONFERENCE_NAME), conferenceNew.getName());
        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        // From Android O on, a service started in the background must be started this way to
        // become a foreground one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        rooms = daoService.getRooms();

        // The custom audio device is installed before any OpenTok Session is built, and playback
        // is routed to the handset output.
        AudioDeviceManager.setAudioDevice(new CustomAudioDevice(this));
        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The saved language wins, with the device locale as fallback, e.g. an empty setting on a
        // Spanish device gives "es".
        mainLang = HelperFactory.getAppSettings(getString(R.string.mainConfLang));
        if (mainLang.equals("")) {
            mainLang = Locale.getDefault().getLanguage();
        }
        // With only one language it is forced; otherwise isInList is set only if the saved or
        // locale language is one of the offered ids.
        if (langList.size() == 1) {
            isInList = true;
            mainLang = langList.get(0).getId();
        } else {
            for (LangNew l : langList) {
                if (l.getId().equals(mainLang)) {
                    isInList = true;
                }
            }
        }
        // The language list is always shown first; the connection starts only after a choice.
        makeDialog();
    }

    private boolean isInList = false;
    private boolean isAgoraCreated = false;

    private void stopAgora() {
        agoraEventHandler.leaveChannel();
        agoraEventHandler.removeEventHandler(this);
    }

    private void createChannelNew() {
        showRealOnline(false);
        // Without isInList, no room is looked up; the loop has no break, so the last room whose
        // langId matches wins, and with no match selectedRoom is left as it was.
        if (isInList) {
            for (RoomNew room : rooms) {
                if (room.getLangId().equals(mainLang)) {
                    selectedRoom = room;
                }
            }
        }
        if (selectedRoom != null) {
            changeLangToWS();
            Lang lang = daoService.getLangByISO(mainLang);
            listenerLangFrom.setText(lang.getTitle());
            imgFlag.setImageDrawable(HelperFactory.getFlag(lang.getIso()));
            // The media provider is compared case-insensitively against "agora"; any other value
            // uses OpenTok.
            if (selectedRoom.getMediaProvider().toLowerCase().equals("agora")) {
                isAgora = true;
                // The Agora engine is created once; later language changes only join the new
                // room's channel on it.
                if (!isAgoraCreated) {
                    agoraEventHandler.addEventHandler(this);
                    agoraEventHandler.createAndConnect(selectedRoom.getAppId(), selectedRoom.getToken(), selectedRoom.getChannel());
                    isAgoraCreated = true;
                } else {
                    agoraEventHandler.joinChannel(selectedRoom.getToken(), selectedRoom.getChannel());
                }
            } else {
                isAgora = false;
                // a room of another language may have been an Agora one
                agoraEventHandler.leaveChannel();
                llListenerLangFrom.setVisibility(View.VISIBLE);
                if (selectedRoom != null) {
                    API_KEY = selectedRoom.getAppId();
                    SESSION_ID = selectedRoom.getChannel();
                    TOKEN = selectedRoom.getToken();
                }
                // The room's appId, channel and token serve as OpenTok API key, session id and
                // token; connect is asynchronous and streams arrive through onStreamReceived.
                mSession = new Session.Builder(this, API_KEY, SESSION_ID).build();
                mSession.setSessionListener(this);
                mSession.connect(TOKEN);
            }
        }
    }

    private void makeNewConnection() {
        // The old OpenTok session goes first, so showOnline sees an empty map and reports offline
        // before the new room connects.
        disconnectTokBoxSession();
        showOnline();
        createChannelNew();
    }

    private final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);

    public void makeDialog() {
        // Adds the fragment into the listLanguages container with a back-stack entry, and hides
        // the conference panels while the list is up.
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.listLanguages, langListFragment)
                .addToBackStack("langListFragment")
                .commit();
        listLanguages.setVisibility(View.VISIBLE);
        clSelectLanguageHeader.setVisibility(View.VISIBLE);
        clConferenceInfo.setVisibility(View.GONE);
        ccListener.setVisibility(View.GONE);
        isLanguageSelectScreen = true;
    }

    private void hideLangListFragment() {
        getSupportFragmentManager().beginTransaction()
                .remove(langListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onChooseLang(String lang) {
        this.mainLang = lang;
        hideLangListFragment();
        isLanguageSelectScreen = false;
        listLanguages.setVisibility(View.GONE);
        clSelectLanguageHeader.setVisibility(View.GONE);
        clConferenceInfo.setVisibility(View.VISIBLE);
        ccListener.setVisibility(View.VISIBLE);
        // Reconnects only when the choice differs from the last one, and saves it so the next
        // start preselects it.
        if (!mainLang.equals(oldLang)) {
            oldLang = mainLang;
            isInList = true;
            HelperFactory.setAppSettings(getString(R.string.mainConfLang), mainLang);
            makeNewConnection();
        }
    }

    public void makeAlternativeDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.conference_survey_dialog_title));
        builderSingle.setMessage(getString(R.string.conference_survey_dialog));

        // Opens the conference URL in whatever app handles ACTION_VIEW for it.
        builderSingle.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog, which) -> {
            dialog.dismiss();
            String str = conferenceNew.getUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
        });
        builderSingle.setNegativeButton(getString(R.string.dialog_cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builderSingle.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        wasSelected(which);
    }

    @Override
    public void onExtraCallback(int type, Object... data) {

    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onUserOffline(int uid, int reason) {

    }

    private void wasSelected(int which) {
        // An index outside langList throws; choosing the current language does nothing.
        LangNew newlang = langList.get(which);
        String newMainLang = newlang.getId();

        if (!newMainLang.equals(mainLang)) {
            isInList = true;
            mainLang = newMainLang;
            HelperFactory.setAppSettings(getString(R.string.mainConfLang), mainLang);
            makeNewConnection();
        }
    }

    @Override
    public void onBackPressed() {
        endConference();
    }

    private void endConference() {
        // Removes the fragment, releases media, sets the result, stops the poller and then
        // finishes.
        hideLangListFragment();
        closeAll();
        setResult(RESULT_OK, new Intent());
        stopVcsCheckingTask();
        finish();
    }

    private void closeAll() {
        // Releases both media paths regardless of which one is active.
        disconnectTokBoxSession();
        stopAgora();
    }

    void reDraw() {
        String name = conferenceNew.getName();
        if (name != null && !name.equals("")) {
            // The name is wrapped in bold HTML tags and rendered with Html.fromHtml.
            tvConfInfo.setText(Html.fromHtml("<b>" + name + "</b>"));
            tvConfInfo.setVisibility(View.VISIBLE);
        } else {
            tvConfInfo.setVisibility(View.GONE);
        }
        String str = conferenceNew.getUrl();
        // The alternative button is shown only for a non-blank URL and is never hidden again here.
        if ((str != null) && (!str.trim().equals(""))) {
            btnAlternative.setVisibility(View.VISIBLE);
        }
        String logo = conferenceNew.getLogo();
        if (logo != null && !logo.equals("")) {
            // Glide loads the logo into the top image at 600 by 200.
            Glide.with(this).load(logo).apply(new RequestOptions().override(600, 200)).into(imgLogo);
            imgLogo.setVisibility(View.VISIBLE);
            cvLogoPlace.setVisibility(View.VISIBLE);
        } else {
            imgLogo.setVisibility(View.GONE);
            cvLogoPlace.setVisibility(View.GONE);
        }
        // Status is taken from current flags, so it starts offline.
        showOnline();

        // Reads the wired headset state once at start; later changes come through HeadSetReceiver.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        //noinspection ConstantConditions
        showHeadSet(audioManager.isWiredHeadsetOn());
    }

    /**
     * The last status shown in OpenTok mode, so the views change only on transitions.
     */
    private boolean isTranslatorsOnline = false;

    private void showRealOnline(boolean isOnline) {
        // Posted to the UI thread because media callbacks may arrive on other threads.
        runOnUiThread(() -> {
            if (isOnline) {
                tvNoTranslators.setText(R.string.conference_trans_online);
                imgTranslator.setImageDrawable(getResources().getDrawable(R.drawable.interpreter_online));
                tvOnline.setText(R.string.conference_status_online);
            } else {
                tvNoTranslators.setText(R.string.conference_no_trans);
                imgTranslator.setImageDrawable(getResources().getDrawable(R.drawable.interpreter_offline));
                tvOnline.setText(R.string.conference_status_offline);
            }
        });
    }

    private void showOnline() {
        // Agora mode mirrors the handler's translator flag; OpenTok mode flips on map size, e.g.
        // flag false and one stream gives online, flag true and no streams gives offline.
        if (isAgora) {
            if (isTranslators) {
                showRealOnline(true);
            } else {
                showRealOnline(false);
            }
        } else {
            if (isTranslatorsOnline) {
                if (mSubscriberStreams.size() == 0) {
                    isTranslatorsOnline = false;
                    showRealOnline(false);
                }
            } else {
                if (mSubscriberStreams.size() > 0) {
                    isTranslatorsOnline = true;
                    showRealOnline(true);
                }
            }
        }
    }

    /**
     * Created with the activity and reused for every Agora channel joined.
     */
    AgoraEventHandler agoraEventHandler = new AgoraEventHandler(this);

    private void disconnectTokBoxSession() {
        // Nothing to release before the first OpenTok connection.
        if (mSession == null) {
            return;
        }

        for (Stream stream : mSubscriberStreams.keySet()) {
            Subscriber subscriber = mSubscriberStreams.get(stream);
            if (subscriber != null) {
                subscriber.destroy();
            }
        }
        mSession.disconnect();
        // mSession itself is cleared only when its onDisconnected callback arrives.
        mSubscriberStreams = new HashMap<>();
    }

    @Override
    public void onConnected(Session session) {
        Log.e(LOG_TAG, "onConnected: in session " + session.getSessionId());
    }

    @Override
    public void onDisconnected(Session session) {
        Log.e(LOG_TAG, "onDisconnected: in session " + session.getSessionId());
        // The identity check keeps a late disconnect of an old session from clearing a newer one.
        if (session == mSession) {
            mSession = null;
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Streams are ignored while an Agora room is active.
        if (!isAgora) {
            Log.e(LOG_TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());
            Subscriber subscriber = new Subscriber.Builder(this, stream).build();
            subscriber.setSubscribeToAudio(true); //we need audio
            subscriber.setSubscribeToVideo(false); //we do not need video
            mSession.subscribe(subscriber);
            mSubscriberStreams.put(stream, subscriber);
            showOnline();
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.e(LOG_TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());
        // Only tracked streams are destroyed and removed, then status is recomputed.
        if (mSubscriberStreams.containsKey(stream)) {
            Subscriber subscriber = mSubscriberStreams.get(stream);
            if (subscriber != null) {
                subscriber.destroy();
            }
            mSubscriberStreams.remove(stream);
            showOnline();
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so the pair must stay balanced.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);
        // The OpenTok session is resumed only in OpenTok mode, while onPause pauses any existing
        // session.
        if (!isAgora) {
            if (mSession != null) {
                mSession.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
        if (mSession != null) {
            mSession.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the service, releases media, shuts the socket without reconnecting and stops the
        // poller.
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        Log.d(LOG_TAG, "onDestroy");
        disconnectTokBoxSession();
        stopAgora();
        stopWs();
        stopVcsCheckingTask();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Either language view reopens the list.
        switch (v.getId()) {
            case R.id.btnCancel:
                endConference();
                break;
            case R.id.btnAlternative:
                makeAlternativeDialog();
                break;
            case R.id.llListenerLangFrom:
            case R.id.listenerLangFrom:
                makeDialog();
                break;
        }
    }

    private static void showHeadSet(boolean isHeadset) {
        if (isHeadset) {
            tvHeadset.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's space in the layout, so the layout does not shift.
            tvHeadset.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set by the Agora handler and read by showOnline in Agora mode.
     */
    private boolean isTranslators = false;

    @Override
    public void onChangeTranslatorCount(boolean isTranslators) {
        this.isTranslators = isTranslators;
        showOnline();
    }

    /**
     * Static so it holds no activity reference; it updates the UI through the static headset view.
     */
    public static class HeadSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str;
            int state;
            // A missing "state" extra reads as -1 and is ignored, as is any value other than 0 or
            // 1.
            if (((str = intent.getAction()) != null) && (str.equals(Intent.ACTION_HEADSET_PLUG)) && (-1 != (state = intent.getIntExtra("state", -1)))) {
                // state 0: unplugged, 1: plugged
                switch (state) {
                    case 0:
                        showHeadSet(false);
                        break;
                    case 1:
                        showHeadSet(true);
                        break;
                }
            }
        }
    }
}
