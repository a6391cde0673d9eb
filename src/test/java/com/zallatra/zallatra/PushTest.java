/*
 * Hands RemoteMessage objects straight to MyFirebaseMessagingService.onMessageReceived and reads
 * what it posts through the shadow of the application's NotificationManager. Order pushes carry
 * orderId and orderStatusId in their data, and the status chooses the text. With an orderQrCode,
 * the conference the server holds for that code ends up stored. QrScan's badges are checked again
 * after a pause and resume. A push with only a notification body is posted with that body as its
 * text.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.zallatra.zallatra.dao.DAOService;
import com.zallatra.zallatra.misc.HelperFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages (MyFirebaseMessagingService), delivered as Firebase delivers them. */
public class PushTest extends OrdersTestBase {
    private NotificationManager manager;

    @Before
    public void notificationManager() {
        // The application's manager, whose shadow records what the service posts.
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void push(RemoteMessage message) {
        // Each push sets up a fresh service instance and calls its handler directly, without
        // Firebase in between.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /**
     * Only the status differs between order pushes; the service builds the text from it and the
     * order id.
     */
    private static RemoteMessage order(String id, String status) {
        return new RemoteMessage.Builder("sender").addData("wtd", "orders").addData("orderId", id)
                .addData("orderStatusId", status).build();
    }

    private String orderNotificationText() {
        // Order notifications are read under id 10; in the test below, three order pushes leave
        // one notification, each push replacing the text of the last.
        return shadowOf(manager).getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anOrderPushPostsItsStatusThatOpensTheAppAndShowsTheOrdersBadge() throws Exception {
        // QrScan needs the server's data to set up, so it is served before the activity starts.
        serve(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
        qrScan = Robolectric.buildActivity(QrScan.class).setup();
        View badge = qrScan.get().findViewById(R.id.imgNewNotification);
        assertEquals(View.GONE, badge.getVisibility());

        push(order("1034", "40"));
        assertEquals("Order #1034 is awaiting payment", orderNotificationText());
        Notification posted = shadowOf(manager).getNotification(10);
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        assertEquals(QrScan.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Pausing and resuming makes QrScan show the badge that the push left behind; before that
        // the badge stays as it was drawn.
        qrScan.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void paidConfirmedAndOtherStatusesHaveTheirTexts() {
        push(order("1050", "50"));
        assertEquals("Order #1050 has been paid", orderNotificationText());
        push(order("1050", "70"));
        assertEquals("Order #1050 is confirmed. The conference code is ready", orderNotificationText());
        push(order("1050", "20"));
        assertEquals("Order #1050 has been updated", orderNotificationText());
        // Three pushes for one order leave one notification, the last one's.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void anOrderPushWithACodeStoresTheConferenceAndShowsTheGeneratedBadge() throws Exception {
        serve(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
        qrScan = Robolectric.buildActivity(QrScan.class).setup();
        View badge = qrScan.get().findViewById(R.id.imgConferenceOrderGenerated);
        assertEquals(View.GONE, badge.getVisibility());

        RemoteMessage message = new RemoteMessage.Builder("sender").addData("wtd", "orders").addData("orderId", "1021")
                .addData("orderStatusId", "70").addData("orderQrCode", "sco517304").build();
        push(message);
        DAOService stored = HelperFactory.getHelper().getDaoService();
        // The conference is stored only after the push call returns, hence the wait.
        waitFor(() -> stored.getConference() != null);
        assertEquals("Fictional Harbour Tech Summit", stored.getConference().getName());
        // The pushed code is also kept among the stored QR codes.
        assertTrue(stored.getAllQrCodes().contains("sco517304"));
        qrScan.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aPlainPushPostsItsBodyOnAChannelThatExists() {
        push(new RemoteMessage.Builder("sender").setNotificationBody("The summit starts in one hour").build());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The summit starts in one hour", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Android 8+ drops a notification whose channel does not exist
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }
}
