/*
 * One process-wide helper for notifications: each show method fills the shared title, text and
 * large-icon fields through prepare, and builder() then reads those fields into a
 * NotificationCompat builder. So prepare has to run just before builder on every path. Each kind
 * of notification has its own id (call, incoming, chat, push), and showing one again replaces the
 * earlier one with that id.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;

import java.util.ArrayList;

/**
 * Call and message notifications. One instance per process; DialerService also builds the
 * incoming-call notification itself (id 40006) from the title, text and icons prepared here.
 * callType 101 is a voice call, 102 a video call.
 */
public final class NotificationHelper {
   /**
    * Every builder posts on this channel; the constructor creates it with high importance on
    * Android O and later.
    */
   private static final String CHANNEL_ID = "dialer";
   private static final int CALL_NOTIFICATION_ID = 40005;
   private static final int INCOMING_NOTIFICATION_ID = 40006;
   private static final int MESSAGE_NOTIFICATION_ID = 40007;
   private static final int PUSH_NOTIFICATION_ID = 40008;

   private static NotificationHelper instance;

   public Context context;
   public NotificationManager notificationManager;
   public Bitmap defaultIcon;
   public Bitmap largeIcon;
   public int smallIcon;
   public CharSequence title;
   public CharSequence text;

   private NotificationHelper(Context context) {
      // Keeps the application context when there is one, so the singleton does not hold on to
      // whichever activity or service first asked for it.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      this.smallIcon = R.drawable.device_access_call;
      // Drawn once at 96×96 and then reused as the large icon by every show method.
      this.defaultIcon = drawableToBitmap(this.context.getResources().getDrawable(R.drawable.person));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
               this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
      }
   }

   /**
    * Synchronized so that two threads calling it first cannot build two instances; once one
    * exists, the context passed in is ignored.
    */
   public static synchronized NotificationHelper getInstance(Context context) {
      if (instance == null) {
         instance = new NotificationHelper(context);
      }
      return instance;
   }

   public void prepare(String title, Bitmap icon, String text) {
      this.title = title;
      this.largeIcon = icon;
      this.text = text;
   }

   /**
    * The ongoing notification of a call in progress; tapping it reopens the call screen.
    */
   public void showCallNotification(String number, String direction, int callType) {
      String name = ContactInfoUtil.getDisplayName(context, number);
      Class<?> screen;
      String state;
      // Only 102 selects the video screens. Any other callType, 101 included, gets the voice call
      // screen. Any direction other than "incoming" counts as outgoing.
      if (callType == 102) {
         screen = "incoming".equals(direction) ? IncomingVideoCallAcitivity.class : OutgoingVideoCallerAcitivity.class;
         state = context.getString("incoming".equals(direction) ? R.string.incoming_video_call : R.string.outgoing_video_call);
      } else {
         screen = CallFrameGUIActivity.class;
         state = context.getString("incoming".equals(direction) ? R.string.incoming_call : R.string.outgoing_call);
      }
      // Falls back to the raw number when the contact lookup gives no name.
      prepare(name != null ? name : number, defaultIcon, state);
      Intent intent = new Intent(context, screen);
      intent.putExtra("from_dialer", direction);
      intent.putExtra("number", number);
      // NEW_TASK is needed to start an activity from outside one; SINGLE_TOP lets a call screen
      // already on top receive the intent instead of a second copy being opened.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The fixed request code 1003 keeps this PendingIntent apart from the chat and push ones;
      // ongoing means the user cannot swipe it away, only cancelCallNotification removes it.
      NotificationCompat.Builder builder = builder(intent, 1003)
            .setOngoing(true);
      notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
   }

   public void cancelCallNotification() {
      notificationManager.cancel(CALL_NOTIFICATION_ID);
   }

   public void cancelIncoming() {
      notificationManager.cancel(INCOMING_NOTIFICATION_ID);
   }

   /**
    * Chat messages of one conversation (groupId "" for one-to-one); tapping opens that chat.
    */
   public void showMessageNotification(String number, ArrayList<String> messages, String groupId) {
      Intent intent = new Intent(context, MessageActivity.class);
      // A null or empty groupId opens the one-to-one chat with the number instead.
      if (groupId != null && groupId.length() > 0) {
         intent.putExtra("group_id", groupId);
      } else {
         intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number);
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      String name = ContactInfoUtil.getDisplayName(context, number);
      // All conversations share one id, so a message from another chat replaces the notification
      // of the previous one.
      showMessages(name != null ? name : number, messages, intent, MESSAGE_NOTIFICATION_ID);
   }

   /**
    * Support messages that came by push; tapping opens the app.
    */
   public void show(String name, ArrayList<String> messages, String number) {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent == null) {
         intent = new Intent();
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      showMessages(name != null ? name : number, messages, intent, PUSH_NOTIFICATION_ID);
   }

   private void showMessages(String from, ArrayList<String> messages, Intent intent, int id) {
      // The newest message becomes the collapsed text; an empty list gives empty text and a count
      // of 0.
      String last = messages.isEmpty() ? "" : messages.get(messages.size() - 1);
      prepare(from, defaultIcon, last);
      NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
      style.setBigContentTitle(from);
      for (String message : messages) {
         style.addLine(message);
      }
      // The notification id also serves as the PendingIntent request code, so chat and push taps
      // stay separate.
      NotificationCompat.Builder builder = builder(intent, id)
            .setAutoCancel(true)
            .setNumber(messages.size())
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(style);
      notificationManager.notify(id, builder.build());
   }

   private NotificationCompat.Builder builder(Intent intent, int requestCode) {
      // UPDATE_CURRENT makes a reused request code carry the newest extras, e.g. the latest chat's
      // number; IMMUTABLE is added only from M on, where the flag exists.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         flags |= PendingIntent.FLAG_IMMUTABLE;
      }
      PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, flags);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending);
      if (largeIcon != null) {
         builder.setLargeIcon(largeIcon);
      }
      return builder;
   }

   /**
    * Always renders at 96×96, whatever the drawable's own size.
    */
   private static Bitmap drawableToBitmap(Drawable drawable) {
      Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, 96, 96);
      drawable.draw(canvas);
      return bitmap;
   }
}
