/*
 * Drives the new-order form through its views as a user would: language pairs, the two Material
 * pickers, the duration and listener fields, then the contacts step. The server is filled through
 * the inherited serve call. Each test opens the screen with openForm or openOrders, then steps the
 * main looper with idle and waitFor. Results are read from views, from the latest dialog and from
 * the server's own order list. The default time zone is moved west of UTC before every test and
 * put back after it, so the date checks hold whatever the machine's zone.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zallatra.zallatra.fragmnets.NotificationFragment;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.Order;
import com.zallatra.zallatra.serverrequest.RequestApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** A new order (OrderFragment), from the language pairs to the server's answer. */
public class OrderFragmentTest extends OrdersTestBase {
    /**
     * Three languages to order from and no earlier orders for any device.
     */
    private static final String LANGS = "{\"orderLangs\": [\"en\", \"de\", \"fr\"], \"orders\": {}}";
    private TimeZone zone;

    /** West of UTC, where a local day and the date picker's UTC day differ; a 24-hour clock. */
    @Before
    public void setUpZoneAndClock() {
        // The zone in force before the test is kept so restoreZone can put it back; otherwise the
        // shifted zone would carry over into later tests in the same process.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // With a 24-hour clock, the 10 typed into the time picker's hour field is read as 10:00.
        ShadowSettings.set24HourTimeFormat(true);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void anOrderReachesTheServerAndMyOrdersShowItWithTheContactsKeptAndLocked() throws Exception {
        ExpandedActivity orders = openForm(LANGS);
        // The navigation's current fragment; openPicker needs it to reach the pickers through its
        // child fragment manager.
        Fragment form = shown(orders);
        RecyclerView pairs = orders.findViewById(R.id.rvLangPairs);
        // en-de comes first; a second pair becomes fr-de; the first gets 2 interpreters
        orders.findViewById(R.id.clAddLangPair).performClick();
        // rows lays the list out afresh before reading it, so index 1 is the pair the click just
        // added.
        chooseLang(orders, rows(pairs).get(1).findViewById(R.id.lFirstLang), "Français");
        EditText interpreters = rows(pairs).get(0).findViewById(R.id.edtInterpreters);
        interpreters.setText("2");
        // The focus-loss listener is called directly because setText moves no focus; the "EN <> DE
        // (2)" assertion below depends on this step.
        interpreters.getOnFocusChangeListener().onFocusChange(interpreters, false);
        // the day after tomorrow at 10:30 through both pickers; 0 hours and no listeners count as 1
        Calendar date = Calendar.getInstance();
        // Calendar is lenient, so a day past the month's end rolls over: day 30 of a 30-day month
        // plus 2 becomes day 2 of the next month. Seconds are zeroed here and milliseconds on the
        // next line, so the later equality with the sent date compares whole minutes.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE) + 2, 10, 30, 0);
        date.set(Calendar.MILLISECOND, 0);
        Dialog datePicker = openPicker(form, R.id.datePickLayout, "datePicker");
        typeDate(datePicker, date);
        datePicker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        Dialog timePicker = openPicker(form, R.id.timePickLayout, "timePicker");
        // The mode button switches the time picker from the clock face to keyboard entry; its hour
        // and minute fields are looked up only after the idle that follows.
        timePicker.findViewById(com.google.android.material.R.id.material_timepicker_mode_button).performClick();
        idle();
        field(timePicker.findViewById(com.google.android.material.R.id.material_hour_text_input)).setText("10");
        field(timePicker.findViewById(com.google.android.material.R.id.material_minute_text_input)).setText("30");
        timePicker.findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        idle();
        type(orders, R.id.tiDuration, "0");
        type(orders, R.id.tiListeners, "");
        // btnToOrder moves the form to the contacts step, where the phone, email and policy box
        // are.
        orders.findViewById(R.id.btnToOrder).performClick();
        type(orders, R.id.tiOrderPhone, "+15550100123");
        // The spaces and capitals are typed on purpose; the server must receive the address
        // trimmed and lower-cased.
        type(orders, R.id.tiOrderEmail, " Demo.User@Example.com ");
        orders.findViewById(R.id.cbOrderPolicy).performClick();
        orders.findViewById(R.id.btnOrderComplete).performClick();

        // A placed order switches the navigation to NotificationFragment; its list gets an adapter
        // only later, hence the second wait.
        waitFor(() -> shown(orders) instanceof NotificationFragment);
        RecyclerView list = shown(orders).requireView().findViewById(R.id.rvOrders);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, rows(list).size());
        assertEquals("Order #1", text(rows(list).get(0), R.id.tvName));
        // Each pair is shown upper-cased with its interpreter count; the pair whose count was
        // never typed shows 1.
        assertEquals("EN <> DE (2)\nFR <> DE (1)", text(rows(list).get(0), R.id.tvLangPairs));
        // Asks the server, through the app's own request API, for the orders it holds; the first
        // one is the order just placed.
        Order sent = RequestApi.Factory.create(true).getGetOrders().execute().body().getData().get(0);
        // This holds only if the local day and 10:30 came through the date picker's UTC day
        // unchanged, which the GMT-05:00 zone puts to the test.
        assertEquals(date.getTime(), new Date(sent.getDate()));
        assertEquals(1, sent.getDuration());
        assertEquals(1, sent.getListeners());
        assertEquals("demo.user@example.com", sent.getEmail());
        // Completing an order also stores the Firebase messaging token in the app settings.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                HelperFactory.getAppSettings(R.string.USER_FCM_TOKEN));

        // the next order keeps these contacts, unchangeable
        orders.findViewById(R.id.orderFragment).performClick();
        // idle lets the navigation show the order form again before its contact fields are read.
        idle();
        TextInputLayout phone = orders.findViewById(R.id.tiOrderPhone);
        TextInputLayout email = orders.findViewById(R.id.tiOrderEmail);
        assertEquals("+15550100123", field(phone).getText().toString());
        assertEquals("demo.user@example.com", field(email).getText().toString());
        assertFalse(phone.isEnabled());
        assertFalse(email.isEnabled());
    }

    @Test
    public void nextDropsSameLanguageAndRepeatedPairsAndNeedsOnePairLeft() throws Exception {
        ExpandedActivity orders = openForm(LANGS);
        RecyclerView pairs = orders.findViewById(R.id.rvLangPairs);
        // en-de, de-en, en-de, fr-fr
        for (int i = 0; i < 3; i++) orders.findViewById(R.id.clAddLangPair).performClick();
        // Each click adds a row that starts as en-de, so row 2, left alone, repeats row 0.
        chooseLang(orders, rows(pairs).get(1).findViewById(R.id.lFirstLang), "Deutsch");
        chooseLang(orders, rows(pairs).get(1).findViewById(R.id.lSecondLang), "English");
        chooseLang(orders, rows(pairs).get(3).findViewById(R.id.lFirstLang), "Français");
        chooseLang(orders, rows(pairs).get(3).findViewById(R.id.lSecondLang), "Français");

        // Next keeps only row 0. Row 1 reverses it, row 2 repeats it and row 3 pairs French with
        // itself. With one pair left, the contacts step opens.
        orders.findViewById(R.id.btnToOrder).performClick();
        List<View> left = rows(pairs);
        assertEquals(1, left.size());
        assertEquals("En De", text(left.get(0), R.id.tvFirstLang) + " " + text(left.get(0), R.id.tvSecondLang));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.clOrderContacts).getVisibility());

        // Back returns from the contacts to the pairs, where deleting the last pair empties the
        // list; next then refuses with a dialog and the contacts stay hidden.
        orders.onBackPressed();
        left.get(0).findViewById(R.id.imgDelete).performClick();
        orders.findViewById(R.id.btnToOrder).performClick();
        idle();
        assertEquals(orders.getString(R.string.orders_no_lang_pairs_error), dialogMessage());
        assertEquals(View.GONE, orders.findViewById(R.id.clOrderContacts).getVisibility());
    }

    @Test
    public void completeNeedsThePolicyBoxAPhoneWithPlusAndAnEmail() throws Exception {
        ExpandedActivity orders = openForm(LANGS);
        orders.findViewById(R.id.btnToOrder).performClick();
        View complete = orders.findViewById(R.id.btnOrderComplete);
        assertFalse(complete.isEnabled());
        orders.findViewById(R.id.cbOrderPolicy).performClick();
        assertTrue(complete.isEnabled());

        TextInputLayout phone = orders.findViewById(R.id.tiOrderPhone);
        TextInputLayout email = orders.findViewById(R.id.tiOrderEmail);
        // The dialogs shown so far are counted, so the last assertion can check that neither
        // refused tap opened a please-wait dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Without a leading plus the phone is refused on the tap, even with a valid email.
        field(phone).setText("15550100123");
        field(email).setText("someone@example.com");
        complete.performClick();
        assertEquals(orders.getString(R.string.orders_phone_error), phone.getError());
        field(phone).setText("+15550100123");
        field(email).setText("someone.example.com");
        complete.performClick();
        // The corrected phone loses its error on the next tap, and the email without an at sign
        // gets its own error.
        assertNull(phone.getError());
        assertEquals(orders.getString(R.string.orders_email_error), email.getError());
        idle();
        assertEquals("nothing sent, no please-wait", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theStartIsTheNextFullHourAndThePickerRefusesEarlierDays() throws Exception {
        serve(LANGS);
        // The start is taken before and after the screen opens, since the hour may turn in
        // between; the shown value must match one of them. For example, at 14:20 nextFullHour
        // gives 15:00.
        String before = dateAndTime(nextFullHour());
        ExpandedActivity orders = openOrders();
        String after = dateAndTime(nextFullHour());
        View form = shown(orders).requireView();
        String shown = text(form, R.id.tvDate) + " " + text(form, R.id.tvTime);
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        Calendar day = Calendar.getInstance();
        // The shown date is parsed back with the same short format, so the picker can be given
        // that exact day.
        day.setTime(DateFormat.getDateInstance(DateFormat.SHORT).parse(text(form, R.id.tvDate)));
        Dialog picker = openPicker(shown(orders), R.id.datePickLayout, "datePicker");
        View confirm = picker.findViewById(com.google.android.material.R.id.confirm_button);
        typeDate(picker, day);
        assertTrue(confirm.isEnabled());
        // One day before the first offered day leaves the picker's confirm button disabled.
        day.add(Calendar.DATE, -1);
        typeDate(picker, day);
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void aRefusedOrderShowsWhy() throws Exception {
        // The server already holds an order under DEVICE_ID with phone +15550100123.
        ExpandedActivity orders = openForm("{\"orderLangs\": [\"en\", \"de\"], \"orders\": {\"" + DEVICE_ID + "\": [{\"id\": 7, \"created\": \"now-1d\","
                + " \"date\": \"now+9d\", \"phone\": \"+15550100123\", \"email\": \"demo.user@example.com\","
                + " \"langPairs\": [{\"firstLang\": \"en\", \"secondLang\": \"de\"}]}]}}");
        orders.findViewById(R.id.btnToOrder).performClick();
        orders.findViewById(R.id.cbOrderPolicy).performClick();
        EditText phone = field(orders.findViewById(R.id.tiOrderPhone));
        type(orders, R.id.tiOrderEmail, "demo.user@example.com");
        View complete = orders.findViewById(R.id.btnOrderComplete);

        // this device ordered before with another phone
        phone.setText("+15550100999");
        // Ordering from the same device with another phone gets refused, and the dialog shows the
        // app's orders_error_489 text.
        complete.performClick();
        waitFor(() -> orders.getString(R.string.orders_error_489).equals(dialogMessage()));
        // a phone the app takes and the server does not: the server's fail list
        phone.setText("+1.555.010.0123");
        complete.performClick();
        waitFor(() -> "3->The phone number must start with + and have at least 9 digits".equals(dialogMessage()));
        // no server
        server.stop();
        server = null;
        phone.setText("+15550100123");
        complete.performClick();
        waitFor(() -> orders.getString(R.string.server_connection_error).equals(dialogMessage()));
    }

    @Test
    public void withoutItsLanguagesTheFormAddsNoPairAndOrdersNothing() {
        // serve is never called here, so the languages never load: the connection error shows, the
        // add tap adds no pair, and next refuses as it does for an empty list.
        ExpandedActivity orders = openOrders();
        waitFor(() -> orders.getString(R.string.server_connection_error).equals(dialogMessage()));
        orders.findViewById(R.id.clAddLangPair).performClick();
        orders.findViewById(R.id.btnToOrder).performClick();
        idle();
        assertEquals(orders.getString(R.string.orders_no_lang_pairs_error), dialogMessage());
    }

    /** The orders screen once the form has its languages. */
    private ExpandedActivity openForm(String data) throws Exception {
        serve(data);
        ExpandedActivity orders = openOrders();
        // The pair list gets an adapter only after the languages arrive; before that the add and
        // next buttons have nothing to work on.
        waitFor(() -> ((RecyclerView) orders.findViewById(R.id.rvLangPairs)).getAdapter() != null);
        return orders;
    }

    /** Taps one side of a pair and then a language in the list that opens. */
    private static void chooseLang(ExpandedActivity orders, View side, String language) {
        // The tap opens a list with the view id list; idle lets it appear before its rows are
        // read.
        side.performClick();
        idle();
        for (View cell : rows(orders.findViewById(R.id.list))) {
            if (text(cell, R.id.tvName).equals(language)) {
                cell.performClick();
                idle();
                return;
            }
        }
        fail("no " + language + " in the list");
    }

    private static Dialog openPicker(Fragment form, int layout, String tag) {
        form.requireView().findViewById(layout).performClick();
        idle();
        // Each picker is a DialogFragment added under its tag to the form's child fragment
        // manager; the idle above lets it be added before requireDialog reads it.
        return ((DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    /** Switches the date picker to typing and types the day as its field's format asks. */
    private static void typeDate(Dialog picker, Calendar day) {
        // The header toggle is tapped only when the text field is missing, because a second tap
        // would switch the picker back to the calendar.
        if (picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date) == null) {
            picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
            idle();
        }
        // The day is typed in the locale's short date pattern, with all whitespace taken out of
        // the pattern.
        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toLocalizedPattern();
        field(picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date))
                .setText(new SimpleDateFormat(pattern.replaceAll("\\s+", "")).format(day.getTime()));
        idle();
    }

    private static Calendar nextFullHour() {
        Calendar c = Calendar.getInstance();
        // The hour is added before minutes and seconds are cleared, so 14:20 gives 15:00, and
        // 14:00 exactly also gives 15:00, never the current hour.
        c.add(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String dateAndTime(Calendar c) {
        // Short date and default time format joined by a space, the same join the test applies to
        // tvDate and tvTime.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(c.getTime()) + " "
                + DateFormat.getTimeInstance().format(c.getTime());
    }
}
