/*
 * Runs the entry screen for joining a conference, reached by scanning a QR code with the camera
 * (ZBar), typing a six-digit code, picking from stored conferences, or opening a link whose id
 * parameter holds the code. Every path puts the code in camScannedValue and calls checkQrCode,
 * which adds the "sco" prefix and asks the server. A found conference is saved through daoService
 * and ConferenceActivity is started, or an email dialog comes first for secured ones. Which
 * container is visible follows currentState and is applied by reDraw. A step-by-step helper
 * overlay highlights the main buttons, and its progress is kept in app settings.
 */
package com.zallatra.zallatra;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.adapter.SmallConfAdapter;
import com.zallatra.zallatra.dao.DAOService;
import com.zallatra.zallatra.misc.CameraModule;
import com.zallatra.zallatra.misc.CameraSupport;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.misc.VerifyCodeFrag;
import com.zallatra.zallatra.model.ConferenceNew;
import com.zallatra.zallatra.model.Constant;
import com.zallatra.zallatra.model.ResponseHeader;
import com.zallatra.zallatra.model.SmallConfInfo;
import com.zallatra.zallatra.serverrequest.RequestApi;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QrScan extends AppCompatActivity implements View.OnClickListener, CameraSupport.OnCameraInit {

    private String LOG_TAG = getClass().getCanonicalName();
    /**
     * Main-screen buttons; onCreate wires each of them to onClick.
     */
    private View btnQrCode, btnEnterCode, btnStart; // main screen
    /**
     * Screen containers whose visibility reDraw sets from currentState; clBottomButtons follows
     * isBig instead.
     */
    private View clBottomButtons, clFirst, clScan, clEnterCode, clDesign1, clDesign2, clConferencesList; // Screens
    private View btnOtherConferences, btnNext; // btnNext it's helper's button
    private View btnOrders;
    private View imgConferenceOrderGenerated;
    private View imgNewNotification;
    private FrameLayout camLayout;
    private ImageScanner scanner;
    private VerifyCodeFrag cvDigits;
    private EditText fakeEdt;
    private DAOService daoService;
    /**
     * The code under check, set by the scanner, the digit entry, a list tap or the incoming link,
     * and read by checkQrCode. It starts as "" so string calls on it never see null.
     */
    private String camScannedValue;

    static {
        // Loaded when the class loads, so the native ZBar code is present before initScanner
        // creates an ImageScanner.
        System.loadLibrary("iconv");
        System.loadLibrary("ZBarDecoder");
    }
    private RequestApi agoraApi;
    /**
     * Decides what reDraw shows; onCameraInit, showList, hideList, releaseCamera and the back key
     * change it.
     */
    private States currentState = States.FIRST_SCREEN;

    /**
     * Guarded by isPleaseWait so that at most one wait dialog is open at a time.
     */
    private ProgressDialog dPleaseWait;
    /**
     * Taken from the launching intent's id query parameter in onCreate, used once in onResume and
     * then cleared, so later resumes do not check it again.
     */
    private String conferenceUriId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before the first reDraw, and isBig must be set before it so the
        // bottom buttons start visible.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        camScannedValue = "";
        Uri data = getIntent().getData();
        if (data != null) {
            conferenceUriId = data.getQueryParameter("id");
        }
        setContentView(R.layout.activity_qr_scan);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        isBig = true;

        daoService = HelperFactory.getHelper().getDaoService();
        agoraApi = RequestApi.Factory.create();

        clFirst = findViewById(R.id.clFirst);
        // Lets keyboardLayoutListener see height changes of clFirst caused by the soft keyboard.
        clFirst.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        clBottomButtons = findViewById(R.id.clBottomButtons);
        clScan = findViewById(R.id.clScan);
        clEnterCode = findViewById(R.id.clEnterCode);
        clDesign1 = findViewById(R.id.clDesign1);
        clDesign2 = findViewById(R.id.clDesign2);
        clConferencesList = findViewById(R.id.clConferencesList);

        cvDigits = findViewById(R.id.cvDigits);
        fakeEdt = findViewById(R.id.fakeEdt);


        btnQrCode = findViewById(R.id.btnQrCode);
        btnQrCode.setOnClickListener(this);

        btnEnterCode = findViewById(R.id.btnEnterCode);
        btnEnterCode.setOnClickListener(this);

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);

        camLayout = findViewById(R.id.ffPreview);
        btnOtherConferences = findViewById(R.id.btnOtherConferences);
        btnOtherConferences.setOnClickListener(this);
        // Stays hidden until showEnterButton finds stored codes.
        btnOtherConferences.setVisibility(View.INVISIBLE);

        btnOrders = findViewById(R.id.btnOrders);
        btnOrders.setOnClickListener(this);

        listConf = findViewById(R.id.listConf);
        imgNewNotification = findViewById(R.id.imgNewNotification);
        imgConferenceOrderGenerated = findViewById(R.id.imgConferenceOrderGenerated);

        reDraw();
        // The preview callback is registered here, but frames only arrive after initScanner calls
        // cameraSupport.init.
        cameraSupport = CameraModule.get(this);
        cameraSupport.setOnPreviewCallBack(camLayout, onPreviewCallBack);
        cameraSupport.setOnCameraInitListener(this);

        rlHelper = findViewById(R.id.rlHelper);
        imgHelp = findViewById(R.id.imgHelp);
        imgHelperArrow = findViewById(R.id.imgHelperArrow);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        tvHelperTitle = findViewById(R.id.tvHelperTitle);
        tvHelperBody = findViewById(R.id.tvHelperBody);


    }

    /**
     * Set while a single-code server response is being handled, so prepareHelp does not open the
     * helper over it; cleared after success or by the error dialog's OK button.
     */
    private boolean isCheckQrCode = false;
    /**
     * True from the moment an unsecured conference is about to start until onActivityResult, which
     * keeps the helper from appearing meanwhile.
     */
    private boolean isStartConference = false;
    /**
     * Becomes true once any code is stored, and is needed before helper screen 3 can appear.
     */
    private boolean isWasConfList = false;

    private boolean isFocused = false;
    /**
     * Group-check state: isCheckGroup makes checkQrCodes show a wait dialog and test whether
     * checkGroupCode came back from the server.
     */
    private boolean isCheckGroup = false;
    private String checkGroupCode = "";
    /**
     * Created once and reused by every showList call.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    /**
     * Sends every stored code to the server and replaces the stored summaries with the reply. It
     * runs quietly from onResume. In the group path it also shows a wait dialog and decides
     * between opening the list and reporting a wrong code.
     */
    private void checkQrCodes() {
        if (isCheckGroup) {
            pleaseWait(true);
        }
        // A null list sends no request at all.
        final List<String> allQrCodes = daoService.getAllQrCodes();
        if (allQrCodes != null) {

            agoraApi.checkQrCodeConfNew(allQrCodes).enqueue(new Callback<ResponseHeader<List<SmallConfInfo>>>() {
                @Override
                public void onResponse(Call<ResponseHeader<List<SmallConfInfo>>> call, Response<ResponseHeader<List<SmallConfInfo>>> response) {
                    if (isCheckGroup) {
                        pleaseWait(false);
                    }
                    List<SmallConfInfo> smallConfInfoList = new ArrayList<>();
                    // A null body (an error status) or null data leaves the list empty, and the
                    // stored summaries are then kept as they are.
                    if (response.body() != null && response.body().getData() != null) {
                        smallConfInfoList = response.body().getData();
                        // Only the first summary's minApi is compared. If it is above
                        // Constant.minApi, the update dialog is shown and nothing is saved.
                        if (smallConfInfoList.size() > 0 && smallConfInfoList.get(0).getMinApi() > Constant.minApi) {
                            showBadApi();
                            isCheckGroup = false;
                            return;
                        }
                        daoService.updateSmallConf(smallConfInfoList);
                    }
                    // Refreshes the list button now that the stored summaries may have changed.
                    showEnterButton();
                    if(isCheckGroup){
                        boolean findQRcode = false;
                        // The group code counts as known when any returned summary carries exactly
                        // checkGroupCode.
                        for (SmallConfInfo info: smallConfInfoList) {
                            if(info.getQrCode().equals(checkGroupCode)) findQRcode = true;
                        }
                        // The digit entry is cleared whether or not the code was found.
                        cvDigits.setCode("");
                        if( findQRcode ){
                            currentState = States.FIRST_SCREEN;
                            reDraw();
                            List<SmallConfInfo> infoList = daoService.listSmallConfInfo();
                            showList(infoList);
                        }else{
                            showError(false);
                        }
                    }
                    // Resets the group state so the next background refresh behaves quietly again.
                    checkGroupCode = "";
                    isCheckGroup = false;
                }

                @Override
                public void onFailure(Call<ResponseHeader<List<SmallConfInfo>>> call, Throwable t) {
                    // A failed background refresh is ignored; only a pending group check closes
                    // its wait dialog.
                    if( isCheckGroup ) {
                        pleaseWait(false);
                        isCheckGroup = false;
                    }
                }
            });

        }
    }

    /**
     * request to server check if entered code exist on server
     */
    void checkQrCode() {
        // Adds the prefix when it is missing. For example, an entered "123456" becomes
        // "sco123456", and a scanned "sco…" stays as it is. Callers open the wait dialog first and
        // the callbacks close it.
        String qrCode = camScannedValue;
        if (!qrCode.startsWith("sco")) {
            qrCode = "sco" + qrCode;
        }
        // Codes starting "sco00" are saved locally as a placeholder conference first. That way
        // getAllQrCodes includes them, and the batch check in checkQrCodes sends them to the
        // server.
        if(qrCode.startsWith("sco00")) {
            ConferenceNew confNewGroup = new ConferenceNew();
            confNewGroup.setQrCode(qrCode);
            confNewGroup.setName("ConferenceGroup");
            confNewGroup.setLector(false);
            confNewGroup.setResonanceSecured(false);
            confNewGroup.setSecured(false);
            confNewGroup.setLogo("");
            daoService.save(confNewGroup);

            isCheckGroup = true;
            // Must be set before checkQrCodes runs, because its callback compares the reply
            // against it.
            checkGroupCode = qrCode;
            checkQrCodes();
        }else {
            agoraApi.getQrCodeConfNew(qrCode).enqueue(new Callback<ResponseHeader<ConferenceNew>>() {
                @Override
                public void onResponse(Call<ResponseHeader<ConferenceNew>> call, Response<ResponseHeader<ConferenceNew>> response) {
                    // Blocks the helper while this reply is handled.
                    isCheckQrCode = true;
                    pleaseWait(false);
                    // Anything other than a 200 with data is reported as a wrong code; network
                    // failures reach onFailure instead.
                    if (response.code() == 200 && response.body() != null && response.body().getData() != null) {
                        // The conference is stored before the minApi test, so it is kept even when
                        // the update dialog follows.
                        daoService.save(response.body().getData());
                        cvDigits.setCode("");
                        // A missing minApi is treated as compatible.
                        if (response.body().getData() != null && response.body().getData().getMinApi() != null && response.body().getData().getMinApi() > Constant.minApi) {
                            showBadApi();
                        } else {
                            // Unsecured conferences start directly; secured ones first ask for an
                            // email.
                            if (!response.body().getData().getSecured()) {
                                isStartConference = true;
                                // When VCS is present but the room list is empty, nothing is
                                // started. The message is shown and the stored list opens instead.
                                if(response.body().getData().getVCS() != null && response.body().getData().getRooms() != null && response.body().getData().getRooms().size() == 0) {
                                    // no conference screen is started, so the helper may show again
                                    isStartConference = false;
                                    showMessage(getString(R.string.vcs_not_started));
                                    runOnUiThread(() -> {
                                        btnOtherConferencesTapped();
                                        showEnterButton();
                                    });

                                }else {
                                    startConference();
                                }
                            } else {
                                startConferenceWithEmail(R.string.security_need_email);
                            }
                        }
                        isCheckQrCode = false;
                    } else {
                        showError(false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseHeader<ConferenceNew>> call, Throwable t) {
                    pleaseWait(false);
                    showError(true);
                }
            });
        }
    }

    /**
     * True while the keyboard is judged closed; reDraw shows the bottom buttons only then.
     */
    private  boolean isBig;

    // hides the bottom buttons while the soft keyboard is open
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            float dp200 = dpToPx(clFirst.getContext(), 200);
            if (clFirst.getRootView().getHeight() - clFirst.getHeight() > dp200) {
                if (isBig) {
                    isBig = false;
                    releaseCamera();
                    reDraw();
                }
            } else {
                if (!isBig) {
                    isBig = true;
                    reDraw();
                }
            }
        }
    };

    /**
     * Switches to the list screen and clears the "conference was generated" flag and badge, since
     * the list is now being viewed. Tapping a row runs the same check path as an entered code.
     */
    private void showList(List<SmallConfInfo> infoList) {
        currentState = States.CONFERENCES_LIST;
        HelperFactory.setAppSettings(R.string.USER_CONFERENCE_WAS_GENERATED,"");
        imgConferenceOrderGenerated.setVisibility(View.GONE);
        SmallConfAdapter adapter = new SmallConfAdapter(infoList);
        listConf.setLayoutManager(linearLayoutManager);
        listConf.setAdapter(adapter);
        adapter.setOnClickListener(
            s -> {
                camScannedValue = s;
                hideList();
                pleaseWait(true);
                checkQrCode();
            }
        );
        DividerItemDecoration dividerItemDecoration =  new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_devider_decorator));
        // one divider decoration, however often the list is opened
        if (listConf.getItemDecorationCount() == 0) {
            listConf.addItemDecoration(dividerItemDecoration);
        }
        reDraw();
    }

    /**
     * Returns to the first screen without touching the camera.
     */
    private void hideList() {
        currentState = States.FIRST_SCREEN;
        reDraw();
    }

    /**
     * Converts with the display density; for example, 200dp at density 3.0 gives 600px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is refreshed from local data first, and then checkQrCodes refreshes from the
        // server in the background.
        showEnterButton();
        checkQrCodes();
        // A code from an incoming link is checked once, then cleared.
        if (conferenceUriId != null) {
            camScannedValue = conferenceUriId;
            conferenceUriId = null;
            checkQrCode();
        }

        // Badges show only when the stored setting equals exactly "1".
        final String u_order_notification = HelperFactory.getAppSettings(R.string.USER_WAS_ORDER_NOTIFICATION);
        if(u_order_notification.equals("1")) {
            imgNewNotification.setVisibility(View.VISIBLE);
        }
        else{
            imgNewNotification.setVisibility(View.GONE);
        }

        final String u_conf_was_generated = HelperFactory.getAppSettings(R.string.USER_CONFERENCE_WAS_GENERATED);
        if(u_conf_was_generated.equals("1")) {
            imgConferenceOrderGenerated.setVisibility(View.VISIBLE);
        }
        else{
            imgConferenceOrderGenerated.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the digit entry from the clipboard when the text, after removing spaces, dashes and
     * parentheses, is exactly six digits. For example, "(123) 456" becomes "123456" and is used,
     * while "12-34-5" becomes "12345" and is ignored.
     */
    private void checkClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if( clipboard != null && clipboard.getPrimaryClipDescription() != null) {
            if ((clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) && clipboard.getPrimaryClip() != null ) {
                ClipData clipData = clipboard.getPrimaryClip(); // Getting clip data
                ClipData.Item item = clipData.getItemAt(0); // Getting first item data from first index
                String s = item.getText().toString();
                s = s.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");
                if (s.matches("[0-9]+") && s.length() == 6) {

                    cvDigits.setCode(s);
                    // Emptying the clipboard keeps the same code from being filled in again on the
                    // next visit to the entry screen.
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));// clear clipboard after setting to cvDigits
                }

            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera object from CameraModule.get must implement the permission callback interface
        // for this cast to hold, so it can finish its permission flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((ActivityCompat.OnRequestPermissionsResultCallback) cameraSupport).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        // Releasing the camera also resets the state, so a resumed activity shows the first
        // screen.
        super.onPause();
        releaseCamera();
        pleaseWait(false);
    }

    // *** HELPER ***
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The helper is first prepared here, once the window has focus, because its positioning
        // reads on-screen locations and copies button images.
        isFocused = hasFocus;
        if (hasFocus) {
            prepareHelp();
        }
    }

    /**
     * Shows the list button only when codes are stored. If the helper had already finished with
     * screen 3 skipped (helperScreen 5), prepareHelp runs again so screen 3 can appear now that a
     * list exists.
     */
    private void showEnterButton() {
        List<String> allQrCodes = daoService.getAllQrCodes();
        if (allQrCodes != null && !allQrCodes.isEmpty()) {
            btnOtherConferences.setVisibility(View.VISIBLE);
            isWasConfList = true;
            if (currentState == States.FIRST_SCREEN && helperScreen > 4)
                prepareHelp();
        } else
            btnOtherConferences.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies currentState to the screen containers; bottom-button visibility depends only on
     * isBig.
     */
    private void reDraw() {
        switch (currentState) {
            case FIRST_SCREEN:
                clFirst.setVisibility(View.VISIBLE);
                clScan.setVisibility(View.GONE);
                clDesign1.setVisibility(View.VISIBLE);
                clDesign2.setVisibility(View.GONE);
                clConferencesList.setVisibility(View.GONE);
                clEnterCode.setVisibility(View.GONE);
                break;
            case SCAN_SCREEN:
                clFirst.setVisibility(View.GONE);
                clScan.setVisibility(View.VISIBLE);
                clDesign1.setVisibility(View.GONE);
                clDesign2.setVisibility(View.VISIBLE);
                clConferencesList.setVisibility(View.GONE);
                break;
            case ENTER_CODE_SCREEN:
                clFirst.setVisibility(View.GONE);
                clEnterCode.setVisibility(View.VISIBLE);
                clDesign1.setVisibility(View.GONE);
                clDesign2.setVisibility(View.VISIBLE);
                clConferencesList.setVisibility(View.GONE);
                break;
            case CONFERENCES_LIST:
                clFirst.setVisibility(View.GONE);
                clScan.setVisibility(View.GONE);
                clEnterCode.setVisibility(View.GONE);
                clDesign1.setVisibility(View.GONE);
                clDesign2.setVisibility(View.VISIBLE);
                clConferencesList.setVisibility(View.VISIBLE);
                break;
        }
        if (isBig)
            clBottomButtons.setVisibility(View.VISIBLE);
        else
            clBottomButtons.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * initializes scanner
     */
    private void initScanner() {
        scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        cameraSupport.init();
    }


    @Override
    public void onCameraInit() {
        // The scan screen is shown only once the camera is ready, not when the button is tapped.
        currentState = States.SCAN_SCREEN;
        cameraSupport.resumePreview();
        reDraw();
    }

    /**
     * release camera
     */
    private void releaseCamera() {
        // Also returns the state to the first screen, which onPause, the back key, the keyboard
        // listener and a successful scan rely on.
        cameraSupport.releaseCamera();
        currentState = States.FIRST_SCREEN;
        reDraw();
    }

    private boolean isPleaseWait = false;

    /**
     * Idempotent: a second start while the dialog is open adds none, and a stop with no dialog
     * does nothing.
     */
    void pleaseWait(boolean start) {
        if (start && !isPleaseWait) {
            dPleaseWait = ProgressDialog.show(this, "", getString(R.string.dialog_please_wait), true);
            dPleaseWait.show();
            isPleaseWait = true;
        } else if (!start && isPleaseWait) {
            dPleaseWait.dismiss();
            isPleaseWait = false;
        }
    }

    void btnScanTapped() {
        // The state is left unchanged here; onCameraInit switches to the scan screen when the
        // camera is ready.
        if (currentState != States.SCAN_SCREEN) {
            reDraw();
            hideKeyboard(fakeEdt);
            initScanner();
        }
    }

    void btnEnterCodeTapped() {
        currentState = States.ENTER_CODE_SCREEN;
        reDraw();
        // May fill the digits from a copied code.
        checkClipboard();
    }

    void btnStartTapped() {
        camScannedValue = cvDigits.getCode();
        // Only a six-character code is checked; for example, "12345" does nothing.
        if (!camScannedValue.equals("") && camScannedValue.length() == 6) {
            hideKeyboard(fakeEdt);
            pleaseWait(true);
            checkQrCode();
        }
    }

    /**
     * Called for each preview frame. The frame is wrapped as a Y800 (8-bit grey) image of the
     * given size, and scanImage returns the number of symbols found. A nonzero result pauses the
     * preview so no more frames arrive while the results are read.
     */
    CameraSupport.OnPreviewCallBack onPreviewCallBack = new CameraSupport.OnPreviewCallBack() {
        @Override
        public void onPreview(byte[] data, int width, int height) {
            Image barcode = new Image(width, height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            if (result != 0) {
                cameraSupport.pausePreview();
                SymbolSet syms = scanner.getResults();

                camScannedValue = "";
                boolean isCodeFound = false;
                for (Symbol sym : syms) {
                    // Only QR symbols are used. A value starting "sco" is taken as it is, a known
                    // link form is cut down to its code, and any other value is skipped.
                    if (sym.getType() == Symbol.QRCODE) {
                        camScannedValue = sym.getData();
                        // links carry the code after the "id=" parameter
                        if (!camScannedValue.startsWith("sco")) {
                            if (camScannedValue.startsWith("https://talk.example/conf?id=sco")) {
                                // Each substring offset equals the length of its link prefix up to
                                // and including "id=", so the kept value begins with "sco". For
                                // example, the first prefix is 29 characters long.
                                camScannedValue = camScannedValue.substring(29);
                            } else if(camScannedValue.startsWith("https://meet.talk.example/conf?id=sco")){
                                camScannedValue = camScannedValue.substring(34);
                            } else if(camScannedValue.startsWith("https://meet.talk.example/conf.php?id=sco")){
                                camScannedValue = camScannedValue.substring(38);
                            } else {
                                continue;
                            }
                        }
                        isCodeFound = true;
                    }
                }

                // A code leads to releasing the camera and checking the code. Otherwise the
                // preview resumes and scanning goes on with the next frame.
                if (isCodeFound) {
                    currentState = States.FIRST_SCREEN;
                    releaseCamera();
                    reDraw();
                    pleaseWait(true);
                    checkQrCode();
                } else {
                    cameraSupport.resumePreview();
                }
            }
        }
    };

    void btnOtherConferencesTapped() {
        // Reads the stored summaries locally; the server is not asked here.
        List<SmallConfInfo> infoList = daoService.listSmallConfInfo();
        showList(infoList);
    }

    private CameraSupport cameraSupport;

    /**
     * pingError is true for a network failure and false for a code the server rejected. Nothing is
     * shown while the activity is finishing.
     */
    void showError(boolean pingError) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_error_title));
            if (pingError) {
                builder.setMessage(getString(R.string.server_connection_error));
            } else {
                builder.setMessage(getString(R.string.server_qr_wrong_code));
            }
            builder.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog1, which) -> {
                dialog1.dismiss();
                // Clears the check flag so prepareHelp may show the helper again.
                isCheckQrCode = false;
            });
            AlertDialog dialog = builder.create();
            // Asks for the soft keyboard to stay visible while the dialog is up.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }


    void hideKeyboard(EditText editText) {
        // Uses fakeEdt's window token, which belongs to this activity's window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void startConference() {
        // Request code 0; the outcome arrives in onActivityResult through the "wtd" extra.
        startActivityForResult(new Intent(getApplicationContext(), ConferenceActivity.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both ConferenceActivity and ExpandedActivity use request code 0, so both results pass
        // through here. The "wtd" extra picks the follow-up step. Email problems reopen the email
        // dialog with a matching message, and "needUpdate" shows the update dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String wtd = data.getStringExtra("wtd"); // 'what to do'

            if (wtd == null || wtd.equals("")) {

            } else {
                switch (wtd) {
                    case "needEmail":
                        startConferenceWithEmail(R.string.security_need_email);
                        break;
                    case "wrongEmail":
                        startConferenceWithEmail(R.string.security_wrong_email);
                        break;
                    case "emailAlreadyOnline" /* this email is already online */:
                        startConferenceWithEmail(R.string.security_already_in_use_email);
                        break;
                    case "needUpdate":
                        showBadApi();
                        break;
                    default:
                        break;
                }
            }
        }
        // Cleared for every result so the helper can run again.
        isStartConference = false;
    }

    /**
     * Prefills the stored email. OK trims and lowercases the input, stores it and starts the
     * conference again. A blank entry stores nothing and starts nothing.
     */
    private void startConferenceWithEmail(int securityMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(securityMessage);
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_email_dialog, null);
        builder.setView(layout);

        final EditText edtEmail = layout.findViewById(R.id.edtEmail);
        edtEmail.setText(HelperFactory.getAppSettings(getString(R.string.USER_EMAIL)));

        builder.setPositiveButton(R.string.qr_dialog_ok, (dialog, which) -> {
            String newemail = edtEmail.getText().toString().trim().toLowerCase();
            if (!newemail.equals("")) {
                HelperFactory.setAppSettings(getString(R.string.USER_EMAIL), newemail);
                startConference();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }

    // *** HELPER ***
    private ImageView imgHelp, imgHelperArrow;
    private TextView tvHelperTitle, tvHelperBody;
    /**
     * Overlay holding the copied button image, its arrow and the helper text; the make* methods
     * reposition its children.
     */
    private ConstraintLayout rlHelper;

    /**
     * Rebuilt from the overlay's current constraints for each helper screen.
     */
    private ConstraintSet helperConstraintSet;
    private RecyclerView listConf;


    /**
     * The four screens that reDraw can show.
     */
    public enum States {FIRST_SCREEN, SCAN_SCREEN, CONFERENCES_LIST, ENTER_CODE_SCREEN}

    @Override
    public void onClick(View v) {
        // Sends each button to its handler; btnNext moves the helper to its next screen.
        switch (v.getId()) {
            case R.id.btnEnterCode:
                btnEnterCodeTapped();
                break;
            case R.id.btnNext:
                prepareHelp();
                break;
            case R.id.btnOrders:
                startOrders();
                break;
            case R.id.btnOtherConferences:
                btnOtherConferencesTapped();
                break;
            case R.id.btnQrCode:
                btnScanTapped();
                break;
            case R.id.btnStart:
                btnStartTapped();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Scan returns to the first screen and frees the camera, and the list and entry screens
        // return to the first screen. The activity's default back handling runs only on the first
        // screen.
        if (currentState == States.SCAN_SCREEN) {
            releaseCamera();
        } else if (currentState == States.CONFERENCES_LIST || currentState == States.ENTER_CODE_SCREEN) {
            currentState = States.FIRST_SCREEN;
            reDraw();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shown when the server's minApi is above Constant.minApi, in the list check, the single check
     * or the result from ConferenceActivity.
     */
    private void showBadApi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_error_title));
        builder.setMessage(getString(R.string.old_api));
        builder.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.qr_dialog_ok), (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void startOrders() {
        // Uses request code 0 as well, so its result also goes through onActivityResult.
        startActivityForResult(new Intent(getApplicationContext(), ExpandedActivity.class), 0);
    }


    // *** HELPER ***

    private int helperScreen = 0;

    private void prepareHelp() {
        // Runs only with focus, on the first screen and with no check or conference start pending.
        // It marks the screen on display as seen, then shows the first unseen one. For example, on
        // first launch screen 1 appears; OK marks it and screen 2 follows. Screen 3 is skipped
        // while no codes are stored, and if 4 is then seen too, helperScreen becomes 5 and the
        // overlay hides.
        if (isFocused && currentState == States.FIRST_SCREEN && !isCheckQrCode && !isStartConference) {
            // mark the helper screen shown last as seen
            if (helperScreen > 0 && helperScreen < 5) {
                switch (helperScreen) {
                    case 1:
                        HelperFactory.setAppSettings(getString(R.string.HELPER_IS_WAS_HELPER1),"1");
                        break;
                    case 2:
                        HelperFactory.setAppSettings(getString(R.string.HELPER_IS_WAS_HELPER2),"1");
                        break;
                    case 3:
                        HelperFactory.setAppSettings(getString(R.string.HELPER_IS_WAS_HELPER3),"1");
                        break;
                    case 4:
                        HelperFactory.setAppSettings(getString(R.string.HELPER_IS_WAS_HELPER4),"1");
                        break;
                }
            }
            if (!HelperFactory.getAppSettings(R.string.HELPER_IS_WAS_HELPER1).equals("1")) {
                helperScreen = 1;
                makeHelp();
            } else if (!HelperFactory.getAppSettings(R.string.HELPER_IS_WAS_HELPER2).equals("1")) {
                helperScreen = 2;
                makeHelpQR();
            }  else if (!HelperFactory.getAppSettings(R.string.HELPER_IS_WAS_HELPER3).equals("1") && isWasConfList) {
                helperScreen = 3;
                makeHelpOtherConferences();
            } else if (!HelperFactory.getAppSettings(R.string.HELPER_IS_WAS_HELPER4).equals("1")) {
                helperScreen = 4;
                makeHelpOrders();
            } else {
                helperScreen = 5;
                rlHelper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * IT'S HELPER
     */
    private void makeHelp() {
        // 1 - creating a Bitmap of the main screen button
        Bitmap bmpImgHelp = createBitmapFromView(btnEnterCode);
        // The overlay shows a copy of the real button, so the button appears highlighted above the
        // dimmed screen.
        imgHelp.setImageBitmap(bmpImgHelp);
        // 2 - reading helper's coordinates to draw it
        int[] coordsHelper = new int[2];
        // The overlay's own top edge is read first; the button's position is measured relative to
        // it.
        rlHelper.getLocationOnScreen(coordsHelper);
        // 3 - reading main screen's needed element's coordinates
        // for further calculation of the offsets
        int coordsHelperY = coordsHelper[1];
        // The same array is reused, so it now holds the button's screen position. For example, an
        // overlay top at y=72 and a button at (48, 900) give margins of 48 horizontally and 828
        // from the top.
        btnEnterCode.getLocationOnScreen(coordsHelper);
        // 4 - calculation helper's elements' offsets and moving these elements to appropriate coordinates using ConstraintSet
        helperConstraintSet = new ConstraintSet();
        helperConstraintSet.clone(rlHelper);
        // The old margins are cleared before connecting, so the new ones replace them and are not
        // combined with them.
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.START, 0);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.RIGHT, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, coordsHelper[0]);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, coordsHelper[0]);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.TOP, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, coordsHelper[1] - coordsHelperY);
        helperConstraintSet.applyTo(rlHelper);
        rlHelper.setVisibility(View.VISIBLE);
    }

    /**
     * IT'S HELPER
     */
    private void makeHelpQR() {

        // Same positioning as makeHelp, aimed at the QR button and with the QR helper text.
        Bitmap bmpImgHelp = createBitmapFromView(btnQrCode);
        imgHelp.setImageBitmap(bmpImgHelp);
        // 2
        int[] coordsHelper = new int[2];
        rlHelper.getLocationOnScreen(coordsHelper);
        // 3
        int coordsHelperY = coordsHelper[1];
        btnQrCode.getLocationOnScreen(coordsHelper);
        // 4
        helperConstraintSet = new ConstraintSet();
        helperConstraintSet.clone(rlHelper);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.START, 0);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.RIGHT, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, coordsHelper[0]);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, coordsHelper[0]);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.TOP, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, coordsHelper[1] - coordsHelperY);

        tvHelperTitle.setText(R.string.helper_qr_title);
        tvHelperBody.setText(R.string.helper_qr_body);

        helperConstraintSet.applyTo(rlHelper);
        rlHelper.setVisibility(View.VISIBLE);
    }

    /**
     * IT'S HELPER
     */
    private void makeHelpOtherConferences() {
        // Points the arrow downward, since this button sits low on the screen and the text goes
        // above it.
        imgHelperArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_end_bottom));
        Bitmap bmpImgHelp = createBitmapFromView(btnOtherConferences);
        // The copied button is tinted so it stands out on the overlay.
        bmpImgHelp = changeBitmapColor(bmpImgHelp, 0xFFF97700);
        imgHelp.setImageBitmap(bmpImgHelp);

        int[] coordsHelper = new int[2];
        rlHelper.getLocationOnScreen(coordsHelper);
        int coordsHelperY = coordsHelper[1];
        btnOtherConferences.getLocationOnScreen(coordsHelper);
        helperConstraintSet = new ConstraintSet();
        helperConstraintSet.clone(rlHelper);
        // Bias 1 pushes the arrow to the bottom of its available space, toward the button.
        helperConstraintSet.setVerticalBias(R.id.imgHelperArrow, 1);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.START, 0);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.RIGHT, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, coordsHelper[0]);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, coordsHelper[0]);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.TOP, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, coordsHelper[1] - coordsHelperY);

        // place the helper text above the highlighted button
        helperConstraintSet.setVerticalBias(R.id.clHelperText, 1);
        // Old vertical links of the text block are removed before it is placed between the overlay
        // top and the image, with bias 1 pinning it to the image.
        helperConstraintSet.clear(R.id.clHelperText, ConstraintSet.TOP);
        helperConstraintSet.clear(R.id.clHelperText, ConstraintSet.BOTTOM);
        helperConstraintSet.connect(R.id.clHelperText, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        helperConstraintSet.connect(R.id.clHelperText, ConstraintSet.BOTTOM, R.id.imgHelp, ConstraintSet.TOP);

        tvHelperTitle.setText(R.string.helper_other_conference_title);
        tvHelperBody.setText(R.string.helper_other_conference_body);

        helperConstraintSet.applyTo(rlHelper);
        rlHelper.setVisibility(View.VISIBLE);
    }

    /**
    * IT'S HELPER
    */
    private void makeHelpOrders() {
        // Same layout as makeHelpOtherConferences, aimed at the orders button with its own text.
        imgHelperArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_end_bottom));
        Bitmap bmpImgHelp = createBitmapFromView(btnOrders);
        bmpImgHelp = changeBitmapColor(bmpImgHelp, 0xFFF97700);
        imgHelp.setImageBitmap(bmpImgHelp);

        int[] coordsHelper = new int[2];
        rlHelper.getLocationOnScreen(coordsHelper);
        int coordsHelperY = coordsHelper[1];
        btnOrders.getLocationOnScreen(coordsHelper);
        helperConstraintSet = new ConstraintSet();
        helperConstraintSet.clone(rlHelper);
        helperConstraintSet.setVerticalBias(R.id.imgHelperArrow, 1);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.START, 0);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.RIGHT, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, coordsHelper[0]);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, coordsHelper[0]);
        helperConstraintSet.setMargin(R.id.imgHelp, ConstraintSet.TOP, 0);
        helperConstraintSet.connect(R.id.imgHelp, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, coordsHelper[1] - coordsHelperY);

        // place the helper text above the highlighted button
        helperConstraintSet.setVerticalBias(R.id.clHelperText, 1);
        helperConstraintSet.clear(R.id.clHelperText, ConstraintSet.TOP);
        helperConstraintSet.clear(R.id.clHelperText, ConstraintSet.BOTTOM);
        helperConstraintSet.connect(R.id.clHelperText, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        helperConstraintSet.connect(R.id.clHelperText, ConstraintSet.BOTTOM, R.id.imgHelp, ConstraintSet.TOP);

        tvHelperTitle.setText(R.string.helper_order_title);
        tvHelperBody.setText(R.string.helper_order_body);

        helperConstraintSet.applyTo(rlHelper);
        rlHelper.setVisibility(View.VISIBLE);
    }


    /**
     * IT'S HELPER
     * method to tint a copy of a bitmap
     *
     * @param sourceBitmap bitmap to copy
     * @param color        tint color
     * @return tinted bitmap
     */
    public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        // The copy is made mutable so a Canvas can draw on it. LightingColorFilter multiplies each
        // RGB channel by the matching channel of color divided by 255, then adds 1 to blue. A
        // white pixel therefore takes on the tint colour, and black stays nearly black.
        Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        // The copy is drawn onto itself through the filter, so the source bitmap is left
        // unchanged.
        canvas.drawBitmap(resultBitmap, 0, 0, paint);

        return resultBitmap;
    }

    /**
     * IT'S HELPER
     * method to get bitmap image from view
     *
     * @param v view
     * @return bitmap
     */
    Bitmap createBitmapFromView(View v) {
        // Define a bitmap with the same size as the view
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));

        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);

        // The background is drawn first so the copy includes it; any missing background is
        // skipped.
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);

        v.draw(canvas);

        return returnedBitmap;
    }
}
