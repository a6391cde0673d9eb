/*
 * Holds app-wide static state: the context, the settings SharedPreferences and its editor, and the
 * ORMLite database helper, all set by init. init must run before any other static method, because
 * those methods use mContext or mPrefs without checks; only getHelper reacquires a missing
 * database helper itself. Besides storing string settings, it offers lookups: a flag drawable for
 * a language code, the phone country code for the SIM's country, the device Android ID, and
 * whether notifications are allowed.
 */
package com.zallatra.zallatra.misc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zallatra.zallatra.R;
import com.zallatra.zallatra.db.DatabaseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelperFactory {
    private static HelperFactory ourInstance = new HelperFactory();
    private static DatabaseHelper databaseHelper;
    private static SharedPreferences mPrefs;
    private static SharedPreferences.Editor editor;
    private static Context mContext;

    public static HelperFactory getInstance() {
        return ourInstance;
    }

    private HelperFactory() {
    }

    public static void init(Context context) {
        mContext = context;
        // A boolean resource chooses between the release and development preference files, so the
        // two builds keep separate settings.
        if (context.getResources().getBoolean(R.bool.is_release)) {
            mPrefs = context.getSharedPreferences(context.getString(R.string.APP_SETTINGS), Context.MODE_PRIVATE);
        } else {
            mPrefs = context.getSharedPreferences(context.getString(R.string.APP_SETTINGS_DEV), Context.MODE_PRIVATE);
        }
        // Each init call acquires the helper again from OpenHelperManager and replaces any helper
        // stored before.
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        editor = mPrefs.edit();

    }

    public static Context getContext() {
        return mContext;
    }

    public static DatabaseHelper getHelper() {
        // Reacquires the helper on demand with mContext, which still needs init to have set the
        // context.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    public static String getAppSettings(String key) {
        // A missing key reads as an empty string, never as null.
        return mPrefs.getString(key, "");
    }

    public static String getAppSettings(int resStr) {
        return getAppSettings(mContext.getString(resStr));
    }

    public static void setAppSettings(int resStr, String value) {
        setAppSettings(mContext.getString(resStr), value);
    }

    public static void setAppSettings(String key, String value) {
        // The value is trimmed for both the comparison and storage and must not be null; a write
        // and a synchronous commit happen only when the trimmed value differs, so with "abc"
        // stored, setting " abc " writes nothing.
        if (!getAppSettings(key).equals(value.trim())) {
            editor.putString(key, value.trim());
            editor.commit();
        }
    }

    /*다국어 국기 표시를 위한 사전*/
    private static Map<String, String> langTable = new HashMap<String, String>() {{
        // Keys are language codes as getFlag receives them and values are the suffix of a flag_
        // drawable name; several languages share one suffix, and codes missing here get no flag.
        put("aa", "dj");
        put("af", "za");
        put("ak", "gh");
        put("sq", "al");
        put("am", "et");
        put("ar", "aa");
        put("hy", "am");
        put("ay", "wh");
        put("az", "az");
        put("bm", "ml");
        put("be", "by");
        put("bn", "bd");
        put("bi", "vu");
        put("bs", "ba");
        put("bg", "bg");
        put("my", "mm");
        put("ca", "ad");
        put("zh", "cn");
        put("hr", "hr");
        put("cs", "cz");
        put("da", "dk");
        put("dv", "mv");
        put("nl", "nl");
        put("dz", "bt");
        put("en", "gb");
        put("et", "ee");
        put("ee", "ew");
        put("fj", "fj");
        put("fi", "fi");
        put("fr", "fr");
        put("ff", "ff");
        put("ka", "ge");
        put("de", "de");
        put("el", "gr");
        put("gn", "gx");
        put("gu", "in");
        put("ht", "ht");
        put("ha", "ha");
        put("he", "il");
        put("hi", "in");
        put("ho", "pg");
        put("hu", "hu");
        put("is", "is");
        put("ig", "ng");
        put("id", "id");
        put("ga", "ie");
        put("it", "it");
        put("ja", "jp");
        put("kr", "ne");
        put("kk", "kz");
        put("km", "kh");
        put("rw", "rw");
        put("kg", "cg");
        put("ko", "kr");
        put("kj", "ao");
        put("ku", "iq");
        put("ky", "kg");
        put("lo", "la");
        put("la", "va");
        put("lv", "lv");
        put("ln", "cg");
        put("lt", "lt");
        put("lu", "cd");
        put("lb", "lu");
        put("mk", "mk");
        put("mg", "mg");
        put("ms", "my");
        put("mt", "mt");
        put("mi", "nz");
        put("mh", "mh");
        put("mn", "mn");
        put("ne", "np");
        put("nd", "zw");
        put("no", "no");
        put("nb", "no");
        put("nn", "no");
        put("ny", "mw");
        put("ps", "af");
        put("fa", "ir");
        put("pl", "pl");
        put("pt", "pt");
        put("pa", "in");
        put("qu", "wh");
        put("ro", "ro");
        put("rm", "ch");
        put("rn", "bi");
        put("ru", "ru");
        put("sg", "cf");
        put("sr", "rs");
        put("sn", "zw");
        put("si", "lk");
        put("sk", "sk");
        put("sl", "si");
        put("so", "so");
        put("nr", "za");
        put("st", "ls");
        put("es", "es");
        put("sw", "sw");
        put("ss", "sz");
        put("sv", "se");
        put("tl", "ph");
        put("tg", "tj");
        put("ta", "lk");
        put("te", "in");
        put("th", "th");
        put("ti", "er");
        put("ts", "za");
        put("tn", "bw");
        put("tr", "tr");
        put("tk", "tm");
        put("uk", "ua");
        put("ur", "pk");
        put("uz", "uz");
        put("ve", "za");
        put("vi", "vn");
        put("cy", "gb");
        put("wo", "sn");
        put("xh", "za");
        put("yo", "yo");
        put("zu", "za");
        put("se", "sami");
        put("sms", "sami");
        put("smn", "sami");
        put("sma", "sami");
        put("smj", "sami");
        put("sju", "sami");
        put("sje", "sami");
        put("sjk", "sami");
        put("sjt", "sami");
        put("sia", "sami");
        put("sjd", "sami");
    }};

    /**
     * Builds the drawable name from the table, so "ko" maps to "kr" and looks up flag_kr; returns
     * null when the code is not in the table or no drawable has that name, since getIdentifier
     * then gives 0.
     */
    public static Drawable getFlag(String language) {
        Resources r = mContext.getResources();
        Drawable d = null;
        if (langTable.containsKey(language)) {
            int resId = r.getIdentifier("flag_" + langTable.get(language), "drawable", mContext.getPackageName());
            if (resId != 0)
                d = r.getDrawable(resId);
        }
        return d;
    }

    public static String getAndroidID() {
        // Returns the per-device Android ID string from the system's secure settings.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * SIM의 국가코드에 해당하는 전화 국가번호를 return한다.
     */
    public static String getPhoneCode() {
        // Returns an empty string when there is no telephony service, no SIM country, or a country
        // that is not in the list.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String              countryCode = telephonyManager.getSimCountryIso();
            if (countryCode != null) {
                // Lowercased so that it matches the entries in NumberHelper.countryCodes.
                countryCode = countryCode.toLowerCase();
            } else {
                return "";
            }

            // countryCodes and countryAreaCodes are read as parallel arrays: the phone code is
            // taken at the index where the country code is found, so the two arrays must stay
            // aligned.
            List<String> alCodes = Arrays.asList(NumberHelper.countryCodes);
            if (alCodes.contains(countryCode)) {
                List<String> alAreaCodes = Arrays.asList(NumberHelper.countryAreaCodes);
                return alAreaCodes.get(alCodes.indexOf(countryCode));
            }
        }
        return "";
    }

    /**
     * 앱의 알림 권한 설정을 검사하는 코드이다.
     *
     * @returns: 앱에서 알림을 허락하였는가를 돌려준다.
     * true :  허락됨.   false : 거절됨
     */
    public static boolean isNotificationsEnabled() {
        boolean isSuccess = true;
        // From Android O the app-wide switch is checked first and then every channel; a single
        // channel with IMPORTANCE_NONE makes the result false, and an app with no channels counts
        // as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager     notificationManager     = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!(notificationManager.areNotificationsEnabled())) {
                isSuccess = false;
            } else {
                List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                for (NotificationChannel notificationChannel : notificationChannels) {
                    /*
                    0 : 알림할 수 없음. (IMPORTANCE_NONE)
                     */
                    int importance = notificationChannel.getImportance();
                    if (importance == NotificationManager.IMPORTANCE_NONE) {
                        isSuccess = false;
                        break;
                    }
                }
            }
        } else {
            // Before O there are no channels, so only the app-wide setting is read.
            isSuccess = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        }
        return isSuccess;
    }
}
