/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications. A message with
 * a data payload goes through workWithNotification, which only acts when "wtd" is "orders". It
 * then sets the USER_WAS_ORDER_NOTIFICATION flag, may start a QR-code request that saves a
 * ConferenceNew through the DAO, and posts a status text chosen by orderStatusId. A message
 * without data falls back to its notification body. Each post goes through sendNotification, whose
 * notification opens QrScan.
 */
package com.zallatra.zallatra

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zallatra.zallatra.misc.HelperFactory
import com.zallatra.zallatra.model.ConferenceNew
import com.zallatra.zallatra.model.ResponseHeader
import com.zallatra.zallatra.serverrequest.RequestApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            workWithNotification(remoteMessage.data)
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

        } else {
            remoteMessage.notification?.let {
                Log.d(TAG, "Message Notification Body: ${it.body}")
                // The !! throws when the notification block has no body.
                sendNotification(it.body!!)
            }
        }
    }

    /**
     * Handles an order payload: "wtd" set to "orders", with "orderId", "orderStatusId"
     * and an optional "orderQrCode".
     */
    private fun workWithNotification(data: MutableMap<String, String>) {

        if (data.containsKey("wtd")) {
            // An absent "wtd" or any value other than "orders" posts nothing.
            when (data.get("wtd")) {
                "orders" -> {
                    HelperFactory.setAppSettings(R.string.USER_WAS_ORDER_NOTIFICATION, "1")
                    val orderId = data["orderId"]
                    val orderStatus = data["orderStatusId"]

                    if (data.containsKey("orderQrCode")) {
                        // An empty value skips the request.
                        val qrUrl = data["orderQrCode"]!!
                        if (qrUrl != "") {
                            checkQrCode(qrUrl)
                        }
                    }

                    // With orderStatusId "50" and orderId "17", the text is
                    // order_notification_statuses_50 formatted with "17". A missing or unlisted
                    // status uses the default text, and a missing orderId is passed on as null.
                    val statusText = when {
                        orderStatus == "40" -> getString(R.string.order_notification_statuses_40, orderId)
                        orderStatus == "50" -> getString(R.string.order_notification_statuses_50, orderId)
                        orderStatus == "70" -> getString(R.string.order_notification_statuses_70, orderId)
                        else -> {
                            getString(R.string.order_notification_statuses_default, orderId)
                        }
                    }
                    // The resource string is parsed as the notification id, and toInt throws if it
                    // is not numeric. Order notifications all use this id, so each one replaces
                    // the last.
                    val number = getString(R.string.USER_ORDER_NOTIFICATION_NUMBER).toInt()
                    sendNotification(statusText, number)

                }
            }
        }
    }

    private fun checkQrCode(url: String) {
        // enqueue runs the request asynchronously, and the notification is posted without waiting
        // for it.
        val requestApi: RequestApi = RequestApi.Factory.create()
        requestApi.getQrCodeConfNew(url).enqueue(object : Callback<ResponseHeader<ConferenceNew>> {
            override fun onResponse(call: Call<ResponseHeader<ConferenceNew>>, response: Response<ResponseHeader<ConferenceNew>>) {
                // Only a 200 with a body saves the conference and sets
                // USER_CONFERENCE_WAS_GENERATED. Other responses and failures change nothing.
                if (response.code() == 200 && response.body() != null) {
                    val daoService = HelperFactory.getHelper().daoService
                    daoService.save(response.body()!!.data)
                    HelperFactory.setAppSettings(R.string.USER_CONFERENCE_WAS_GENERATED, "1")
                }
            }

            override fun onFailure(call: Call<ResponseHeader<ConferenceNew>>, t: Throwable) {
                Log.w("", "")
            }
        })

    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        // sendRegistrationToServer only logs the token.
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")
    }

    /**
     * number is the notification id. Pushes with a plain body all use the default 0 and so replace
     * one another.
     */
    private fun sendNotification(messageBody: String, number: Int = 0) {

        val intent = Intent(this, QrScan::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, "")
            .setContentTitle("ZALLATRA")
            .setContentText(messageBody)
            .setAutoCancel(false)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // Lollipop and later get ic_notification, and older versions get the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification)
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every post.
            val channel = NotificationChannel("",
                getString(R.string.order_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(number, notificationBuilder.build())
    }
}
