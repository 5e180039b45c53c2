/*
 * Handles Firebase Cloud Messaging events: each new registration token is saved through Prefs, and
 * each incoming data message becomes a system notification. sendNotification targets
 * OfferDetailsActivity when a DealID is present and DashboardActivity otherwise. It then downloads
 * the optional image synchronously and registers the notification channel on Android 8+. Finally
 * it posts either a big-picture or a plain notification.
 */
package com.cytevan.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cytevan.R
import com.cytevan.activity.DashboardActivity
import com.cytevan.activity.OfferDetailsActivity
import com.cytevan.app.App
import com.cytevan.prefs.Prefs

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException

class FirebaseIdService : FirebaseMessagingService() {
    /**
     * This channel id is shared by createChannel and both builders; on Android 8+ a notification
     * is not shown unless its channel is registered first.
     */
    private val CHANNEL_ID = "TravellerDeals"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = Prefs(App.instance)
        // The token is written to Prefs as deviceToken, with the App instance used as the context.
        prefs.deviceToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only the data payload is read, so any of these values is null when its key is absent.
        val title = remoteMessage.data["title"]
        val message = remoteMessage.data["message"]
        val images = remoteMessage.data["image_url"]
        val type = remoteMessage.data["type"]
        val dealId = remoteMessage.data["DealID"]
        sendNotification(title, message, dealId, images)

    }

    /**
     * Builds and shows a notification for the received FCM message.
     */
    private fun sendNotification(title: String?, message: String?, dealId: String?, imageUrl: String?) {

        val intent = Intent()
        var activity: Class<*> = DashboardActivity::class.java
        // DealID must be numeric text, because it is parsed with toInt; for example, "42" becomes
        // the DealId extra 42.
        if (dealId != null) {
            activity = OfferDetailsActivity::class.java
            intent.putExtra("DealId", dealId.toInt())
        }
        intent.setClass(this, activity)
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
        // stacking a copy. NEW_TASK is required because the activity starts from outside any
        // activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Request code 0 with FLAG_UPDATE_CURRENT means matching intents share one PendingIntent
        // whose extras get replaced, so an older deal notification opens the newest DealId.
        // Targeting API 31+ requires FLAG_IMMUTABLE or FLAG_MUTABLE, or getActivity throws.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The bitmap stays null when the download or decode fails, which selects the plain
        // notification below.
        var bitmap: Bitmap? = null
        try {
            bitmap = getBitmapFromURL(imageUrl)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs for every message; registering the same channel id again creates no second
            // channel.
            createChannel()
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder
        // Both API branches make the same choice: the big-picture builder when an image was
        // fetched, the plain builder otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (bitmap != null) {
                notificationBuilder = showBigNotification(title, message, bitmap, defaultSoundUri, pendingIntent)
            } else {
                notificationBuilder = showNotification(title, message, defaultSoundUri, pendingIntent)
            }
        } else {
            if (bitmap != null) {
                notificationBuilder = showBigNotification(title, message, bitmap, defaultSoundUri, pendingIntent)
            } else {
                notificationBuilder = showNotification(title, message, defaultSoundUri, pendingIntent)
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The constant id 0 means each new message replaces the notification currently shown
        // rather than adding another.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Expanded style showing the fetched image. setOngoing stops the user from swiping it away,
     * while setAutoCancel still removes it when tapped.
     */
    private fun showBigNotification(title: String?, message: String?, images: Bitmap, defaultSoundUri: Uri, pendingIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentText(message)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(images))
                .setOngoing(true)
                .setColor(baseContext.resources.getColor(R.color.pink))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
    }

    /**
     * Same as the big variant minus the picture style and the ongoing flag, so the user can swipe
     * it away.
     */
    private fun showNotification(title: String?, message: String?, defaultSoundUri: Uri, pendingIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(baseContext.resources.getColor(R.color.pink))
                .setSound(defaultSoundUri)

                .setContentIntent(pendingIntent)
    }

    /**
     * Downloads and decodes the image on the calling thread. A malformed URL or a network error
     * raises an IOException and yields null, and decodeStream also returns null for data it cannot
     * decode.
     */
    private fun getBitmapFromURL(image: String?): Bitmap? {
        try {
            val url = URL(image)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // Closing the stream releases the connection's socket.
            return input.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null

        }

    }

    private fun createChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called only on API 26 and above, where NotificationChannel exists
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, "TravellerPass", importance)
        channel.description = "TravellerPass Offers"
        // Notifications on this channel add no launcher badge and show their full content on the
        // lock screen.
        channel.setShowBadge(false)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel)
    }
}
