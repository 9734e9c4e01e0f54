/*
 * Shows the notification for one prayer when an alarm set by DailyPrayersReceiver fires. On API 26
 * and up, onReceive first makes sure the "salat_times" channel exists. It then clears any shown
 * notifications and builds a new one from the prayerName, prayerRank and city extras, with an
 * image from a drawable named after the prayer. getToneUri supplies the sound for both the channel
 * and the builder, and createLargeIcon shrinks the large icon on older releases.
 */
package org.ralvevo.alhaqq.prayertimes.ui.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.util.Locale
import org.ralvevo.alhaqq.prayertimes.MainActivity
import org.ralvevo.alhaqq.prayertimes.R

/**
 * PrayerTimeNotificationReceiver is a broadcast receiver to show a notification
 * for a prayer time. When the receiver is executed, a new notification will be created
 * informing the user that it is time for a prayer.
 */
class PrayerTimeNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes: AudioAttributes
            val channelName: CharSequence = context.getString(R.string.notification_channel_name)
            val description = context.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            // registering the notification channel
            audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            // Creating a channel whose id already exists only updates its name and description.
            // The sound and vibration set here take effect only when the channel is first made.
            val channel = NotificationChannel("salat_times", channelName, importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.description = description
            channel.setSound(getToneUri(context), audioAttributes)
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_vibration", false)) {
                channel.enableVibration(true)
                channel.vibrationPattern = longArrayOf(0, 500, 1000)
            }
            // Register the channel with the system
            val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }

        // Remove the notifications that are still shown
        ContextCompat.getSystemService(context, NotificationManager::class.java)!!.cancelAll()

        // prayerName also locates the image: lowercased with Locale.ROOT, "Fajr" becomes the
        // drawable name "fajr".
        val prayerName = intent.getStringExtra("prayerName")!!
        // The rank, 1 to 5 as sent by DailyPrayersReceiver, becomes the notification id below; it
        // is 0 if the extra is missing.
        val prayerRank = intent.getIntExtra("prayerRank", 0)

        // Create the prayer bitmap for the notification
        val calendar = BitmapFactory.decodeResource(context.resources,
                context.resources.getIdentifier(prayerName.lowercase(Locale.ROOT), "drawable", context.packageName))
        // The crop below starts at column x and is x wide, so it keeps the right half of the
        // image; for example, 200 px wide gives columns 100 to 199. That half is then scaled to 64
        // by 64.
        val x = calendar.width / 2
        val activityIntent = Intent(context, MainActivity::class.java)
        activityIntent.setFlags(268468224)
        val prayerIntent = PendingIntent.getActivity(context, 0, activityIntent, 0)

        // Build the notification
        val builder = NotificationCompat.Builder(context, "salat_times")
                .setSmallIcon(R.drawable.ic_app_notification)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(context.resources.getString(R.string.prayer_name, prayerName, intent.getStringExtra("city")))
                .setContentText(context.resources.getString(R.string.prayer_time, prayerName))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(createLargeIcon(context, Bitmap.createScaledBitmap(
                        Bitmap.createBitmap(calendar, x, 0, x, calendar.height), 64, 64, true)))
                .setSound(getToneUri(context))
                .setContentIntent(prayerIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The expanded view shows the whole image, and a null bigLargeIcon hides the large
            // icon while expanded.
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(calendar).bigLargeIcon(null as Bitmap?))
                    .setChannelId("salat_times")
        }

        // Repeats the channel's vibration for releases that take it from the notification itself:
        // 0 ms delay, 500 ms on, 1000 ms off.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_vibration", false)) {
            builder.setVibrate(longArrayOf(0, 500, 1000))
        }

        // Create the notification and notify the user
        val notificationManager = NotificationManagerCompat.from(context)
        // With the rank as id, each prayer has its own slot, and a repeat of the same prayer
        // replaces its earlier notification.
        notificationManager.notify(prayerRank, builder.build())
    }

    /**
     * The preference is a numeric string. 0, the default, and any unknown number return null, so
     * no sound uri is set. 1 builds an android.resource uri to the app's raw notification_tone
     * from the package name and resource id. 2 gives the system default notification sound. A
     * non-numeric value throws.
     */
    fun getToneUri(context: Context): Uri? {
        val tone = PreferenceManager.getDefaultSharedPreferences(context).getString("notifications_tone", "0")?.toInt()
        return when (tone) {
            0 -> null
            1 -> Uri.parse(StringBuilder("android.resource://")
                    .append(context.packageName).append("/")
                    .append(R.raw.notification_tone).toString())
            2 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            else -> null
        }
    }

    /**
     * Below Android 8.1, a bitmap larger than the compat maximum is scaled by the smaller of the
     * two ratios, which keeps its aspect. For instance, 64 by 64 against a 48 by 48 limit gives a
     * factor of 0.75 and 48 by 48. Math.max(1, ...) keeps the divisor above zero, and ceil rounds
     * the new size up.
     */
    private fun createLargeIcon(context: Context, largeIcon: Bitmap): Bitmap? {
        var largeIcon: Bitmap? = largeIcon

        // Before Android 8.1 the large icon is scaled down to the compat maximum size.
        if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            val res = context.resources
            val maxWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
            val maxHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
            if (largeIcon.width > maxWidth || largeIcon.height > maxHeight) {
                val scaleDownFactor = Math.min(maxWidth.toDouble() / Math.max(1, largeIcon.width),
                        maxHeight.toDouble() / Math.max(1, largeIcon.height))
                val dstWidth = Math.ceil(largeIcon.width * scaleDownFactor).toInt()
                val dstHeight = Math.ceil(largeIcon.height * scaleDownFactor).toInt()
                largeIcon = Bitmap.createScaledBitmap(largeIcon, dstWidth, dstHeight, true)
            }
        }
        return largeIcon
    }
}
