/*
 * Builds and posts notifications that open Principal when tapped, so the service can report its
 * state. Each showNotification call stores the given context in a static field and makes sure the
 * channel exists on Android O and later. It then posts the notification under the caller's id and
 * returns it, so the caller can pass it to startForeground. cancelAll relies on the manager saved
 * by an earlier showNotification call.
 */
package com.melreto.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public final class NotificationHelper {

    /**
     * Static so that createChannel can read the context that showNotification stores just before
     * calling it.
     */
    private static Context context;
    /**
     * Stays null until the first showNotification call, which is why cancelAll checks it.
     */
    private static NotificationManagerCompat notificationManager;

    public static Notification showNotification(
            Context pContext,
            String title,
            String text,
            String subText,
            int smallIcon, int id ) {

        context = pContext;

        // The channel must exist before a notification on channel canal1 can appear on Android O
        // and later; creating it again with the same id only updates its name and description.
        createChannel();
        notificationManager = NotificationManagerCompat.from(context);
        Intent intent = new Intent(context, Principal.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Drawable img =
                context.getResources().getDrawable(R.drawable.logo);
        Bitmap largeIconBitmap = ((BitmapDrawable)img).getBitmap();


        Notification  notification;
        notification = new NotificationCompat.Builder(context, "canal1")
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pIntent)
                .setSubText(subText)
                .setAutoCancel(true)
                .build();

        // Posting again with the same id replaces the earlier notification, so a caller can update
        // one entry in place.
        notificationManager.notify(id, notification);

        return notification;
    }

    //Cancela todas las notificaciones
    public static void cancelAll() {
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    private static void createChannel() {
        // NotificationChannel exists only from API level 26, so older versions post without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Crea el canal de las notificaciones
        final String id = "canal1";
        final String nombreCanal = context.getString(R.string.channel_name);
        final String descripcionCanal = context.getString(R.string.channel_description);
        final int importancia = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel;
        channel = new NotificationChannel(id, nombreCanal, importancia);
        channel.setDescription(descripcionCanal);

        NotificationManager notificationManager;
        notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

}
