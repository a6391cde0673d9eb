/*
 * Opens the orders screen (ExpandedActivity) for a user marked as having ordered, with served JSON
 * that holds four orders for this device. The tests check the My orders list: newest first, with
 * each order's status text and icon, conference date and language pairs. Status 40 shows a payment
 * block that opens the invoice, and status 70 shows a share block whose link also appears as a QR
 * code until back is pressed. Further tests check that a reply arriving after the screen is
 * destroyed is dropped, and that opening the screen clears the order badge on QrScan and every
 * posted notification.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zallatra.zallatra.misc.HelperFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My orders (NotificationFragment), opened as the orders screen opens for a user who ordered. */
public class NotificationFragmentTest extends OrdersTestBase {
    /**
     * One conference date is used for every order, so every row shows the same date text.
     */
    private static final long DATE = 1804237200000L; // 2027-03-05 09:00 UTC
    private static final String LINK = "https://talk.example/conf?id=sco517304";
    /**
     * The orders sit under DEVICE_ID so they belong to this device; they were created 20 days, 3
     * days, 2 days and 2 hours ago, which puts 1042, 1038, 1034 and 1021 on the screen in that
     * order.
     */
    private static final String DATA = "{\"orderLangs\": [\"en\", \"ru\", \"de\"], \"orders\": {\"" + DEVICE_ID + "\": ["
            + order(1021, "now-20d", 70, "\"conference\": {\"qrCode\": \"sco517304\"}")
            + "," + order(1034, "now-3d", 40, "\"payment\": {\"url\": \"https://pay.example.com/invoice/1034\", \"amount\": 240, \"currency\": \"EUR\"}")
            + "," + order(1038, "now-2d", 50, null) + "," + order(1042, "now-2h", 10, null) + "]}}";

    /**
     * extra is added after a comma and null adds nothing; the second language pair has no
     * interpreters field, and the screen shows it as (1).
     */
    private static String order(int id, String created, int status, String extra) {
        return "{\"id\": " + id + ", \"created\": \"" + created + "\", \"status\": " + status + ", \"date\": " + DATE
                + ", \"phone\": \"+15550100123\", \"email\": \"demo.user@example.com\", \"langPairs\": [{\"firstLang\": \"ru\","
                + " \"secondLang\": \"en\", \"interpreters\": 2}, {\"firstLang\": \"de\", \"secondLang\": \"en\"}]"
                + (extra == null ? "" : ", " + extra) + "}";
    }

    private ExpandedActivity orders;
    private List<View> rows;

    @Before
    public void userWhoOrdered() {
        // Set before each test so the orders screen opens on My orders.
        HelperFactory.setAppSettings(R.string.USER_WAS_ORDER, "1");
    }

    /**
     * Waits for the adapter and then takes the laid-out rows, which every test reads by index.
     */
    private void openMyOrders() throws Exception {
        serve(DATA);
        orders = openOrders();
        RecyclerView list = orders.findViewById(R.id.rvOrders);
        waitFor(() -> list.getAdapter() != null);
        rows = rows(list);
    }

    @Test
    public void myOrdersListsEveryOrderNewestFirstWithItsStatusDateAndPairs() throws Exception {
        openMyOrders();
        String[] names = {"Order #1042", "Order #1038", "Order #1034", "Order #1021"};
        String[] statuses = {"New", "Paid", "Awaiting payment", "Confirmed"};
        // Status 10 shows New, 50 Paid, 40 Awaiting payment and 70 Confirmed, each with its own
        // icon.
        int[] icons = {R.drawable.ic_status_10, R.drawable.ic_status_50, R.drawable.ic_status_40, R.drawable.ic_status_70};
        assertEquals(4, rows.size());
        Date date = new Date(DATE);
        for (int i = 0; i < 4; i++) {
            View row = rows.get(i);
            assertEquals(names[i], text(row, R.id.tvName));
            assertEquals(statuses[i], text(row, R.id.tvStatus));
            Drawable icon = ((ImageView) row.findViewById(R.id.imgStatus)).getDrawable();
            // Compared by constant state, because each getDrawable call returns a separate
            // instance.
            assertEquals(orders.getResources().getDrawable(icons[i]).getConstantState(), icon.getConstantState());
            assertEquals("Conference date: " + DateFormat.getDateInstance(DateFormat.SHORT).format(date) + " "
                    + DateFormat.getTimeInstance().format(date), text(row, R.id.tvDate));
            // Language codes are upper-cased and each pair shows its interpreter count.
            assertEquals("RU <> EN (2)\nDE <> EN (1)", text(row, R.id.tvLangPairs));
        }
    }

    @Test
    public void awaitingPaymentShowsThePriceAndOpensThePaymentPage() throws Exception {
        openMyOrders();
        // Row 2 is order 1034, the only one with a payment block.
        View pay = rows.get(2).findViewById(R.id.clNeedPay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        // The price is built from the payment amount and currency.
        assertEquals("To pay: 240 (EUR)", text(rows.get(2), R.id.tvPrice));
        for (int i : new int[] {0, 1, 3}) assertEquals(View.GONE, rows.get(i).findViewById(R.id.clNeedPay).getVisibility());

        pay.performClick();
        Intent browser = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pay.example.com/invoice/1034", browser.getDataString());
    }

    @Test
    public void aConfirmedOrderSharesItsLinkAndShowsItAsAQrCodeUntilBack() throws Exception {
        openMyOrders();
        View confirmed = rows.get(3);
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.clShare).getVisibility());
        // The code shown is the qrCode without its sco prefix: sco517304 shows 517304.
        assertEquals("Conference code: 517304", text(confirmed, R.id.tvCode));
        for (int i : new int[] {0, 1, 2}) assertEquals(View.GONE, rows.get(i).findViewById(R.id.clShare).getVisibility());

        // Sharing goes through a chooser that wraps ACTION_SEND, with LINK as the text.
        confirmed.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        confirmed.findViewById(R.id.btnQRCode).performClick();
        View overlay = orders.findViewById(R.id.clQRCode);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Decoding the bitmap with ZXing proves the overlay encodes exactly LINK.
        Bitmap qr = ((BitmapDrawable) ((ImageView) orders.findViewById(R.id.imgQRView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(LINK, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // The first back only hides the QR overlay, and the second finishes the screen.
        orders.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(orders.isFinishing());
        orders.onBackPressed();
        assertTrue(orders.isFinishing());
    }

    @Test
    public void anAnswerThatComesAfterTheScreenClosedIsDropped() throws Exception {
        // a server that takes the connection and answers nothing until the screen is gone
        List<Socket> held = new CopyOnWriteArrayList<>();
        // Port 443 is bound locally, and each accepted socket is kept open so the request neither
        // completes nor fails while the screen is alive.
        ServerSocket silent = new ServerSocket(443);
        new Thread(() -> {
            try {
                while (true) held.add(silent.accept());
            } catch (IOException closed) {
                // the test closed it
            }
        }).start();
        // The screen is set up, which starts its request, and then destroyed while that request is
        // still waiting.
        ActivityController<ExpandedActivity> screen = Robolectric.buildActivity(ExpandedActivity.class).setup();
        screen.pause().stop().destroy();
        // Closing the listener and every held socket ends the pending request only after the
        // screen is gone.
        silent.close();
        for (Socket s : held) s.close();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request failed and its "please wait" is gone
    }

    @Test
    public void openingMyOrdersClearsTheOrderBadgeAndNotification() throws Exception {
        qrScan = Robolectric.buildActivity(QrScan.class).setup();
        // A push message for order 1034 moving to status 40 goes through the messaging service.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("wtd", "orders").addData("orderId", "1034").addData("orderStatusId", "40").build());
        // The badge appears on the next resume.
        qrScan.pause().resume();
        View badge = qrScan.get().findViewById(R.id.imgNewNotification);
        assertEquals(View.VISIBLE, badge.getVisibility());

        openMyOrders();
        // QrScan is paused as the orders screen opens over it.
        qrScan.pause();
        NotificationManager manager = (NotificationManager) orders.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening My orders removes every posted notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        orders.finish();
        // Back on QrScan after the orders screen finishes, the badge is gone.
        qrScan.resume();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
