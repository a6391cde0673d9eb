/*
 * Checks two static HelperFactory utilities: app settings read and written by key or string
 * resource, and the calling code of the SIM's country as reported by TelephonyManager.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zallatra.zallatra.misc.HelperFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Settings and the phone's country calling code. */
public class HelperFactoryTest extends AppTestBase {

    @Test
    public void settingsAreStoredTrimmedAndMissingOnesReadEmpty() {
        // A key that was never written reads as an empty string, not null.
        assertEquals("", HelperFactory.getAppSettings("never.set"));
        // Leading and trailing spaces and the newline are trimmed when stored, and the letter case
        // is kept.
        HelperFactory.setAppSettings(R.string.USER_EMAIL, "  Anna.Berg@example.com \n");
        assertEquals("Anna.Berg@example.com", HelperFactory.getAppSettings(R.string.USER_EMAIL));
    }

    @Test
    public void phoneCodeIsTheSimCountrysCallingCode() {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // The ISO code is matched in either case ("DE" and "za" both resolve), while an unknown
        // one gives an empty string.
        sim.setSimCountryIso("DE");
        assertEquals("49", HelperFactory.getPhoneCode());
        sim.setSimCountryIso("za");
        assertEquals("27", HelperFactory.getPhoneCode());
        sim.setSimCountryIso("xx");
        assertEquals("", HelperFactory.getPhoneCode());
    }
}
