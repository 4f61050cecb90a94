package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileMessage;
import com.elvalio.itelmobiledialer.ims.transfer.ProgressTracker;
import com.elvalio.itelmobiledialer.profile.BitmapDecoder;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.io.File;

/**
 * The message rows of ChatFragment and GroupChatFragment: how a row reads, and the file sending,
 * upload retry and download the rows start through the dialer service (its "fileupload",
 * "fileuploadretry" and "filedownloadretry" requests, whose progress comes back on
 * "progressintent"). messagetype 1 is a received row, 0 a sent one; deliverystatus -1 is an
 * upload under way, 2 a download under way, 200 done and 404 failed; a sent message is -1 until
 * delivered (200) and 3210 once seen. A received file is stored once its local copy exists.
 */
final class ChatRows {
   private static final String FILE_START = "sendFILE:{{{";
   private static final String FILE_END = "}}}";
   private static final String CONTACT_START = "contact:{{";

   private ChatRows() {
   }

   /**
    * Stores the file as a sent row still uploading and asks the dialer service to upload it, to
    * number or, with a non-empty groupId, to the group.
    */
   static void sendFile(Context context, String number, String groupId, String filePath) {
      FileMessage entry = new FileMessage();
      entry.filePath = filePath;
      entry.time = System.currentTimeMillis();
      entry.number = number;
      entry.groupId = groupId;
      entry.messageType = 0;
      entry.content = context.getString(R.string.sending_a_file);
      entry.callId = (groupId.length() != 0 ? groupId : number) + entry.time + PhoneNumberFormatter.randomNumber()
            + filePath.hashCode();
      entry.deliveryStatus = -1;
      DataHelper.getInstance(context).insertOutgoingFile(entry);
      send(context, "fileupload", new String[]{groupId.length() != 0 ? "" : number, groupId, filePath, entry.callId});
   }

   /**
    * Shows each row's text (a file or a shared contact in words, with the transfer state) and
    * makes a tap on a failed upload retry it and a tap on a received file not yet stored
    * download it.
    */
   static void bind(final ListView list, final SimpleCursorAdapter adapter, final String contentColumn,
                    final String typeColumn) {
      adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
         @Override
         public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            ((TextView) view).setText(describe(cursor, contentColumn, typeColumn));
            return true;
         }
      });
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToPosition(position))
               onRowClicked(list.getContext(), cursor, contentColumn, typeColumn);
         }
      });
   }

   /**
    * A receiver that shows the transfer progress the dialer service reports in the rows.
    */
   static BroadcastReceiver registerProgress(Context context, final SimpleCursorAdapter adapter) {
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            ProgressTracker.updateProgress(intent.getStringExtra("CALLER_ID"), intent.getStringExtra("PROGRESS"));
            adapter.notifyDataSetChanged();
         }
      };
      LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));
      return receiver;
   }

   /**
    * The local copy of a received file: its server name in lower case in the received folder.
    */
   static File receivedFile(String serverName) {
      return new File(BitmapDecoder.getReceivedDir(), FileNameUtil.extractFileName(serverName).toLowerCase());
   }

   static String describe(Cursor cursor, String contentColumn, String typeColumn) {
      String content = cursor.getString(cursor.getColumnIndex(contentColumn));
      String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
      int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
      String progress = ProgressTracker.progressValues.get(cursor.getString(cursor.getColumnIndex("callerid")));
      boolean received = cursor.getInt(cursor.getColumnIndex(typeColumn)) == 1;
      if (content.startsWith(FILE_START) && content.endsWith(FILE_END)) {
         String name = FileNameUtil.extractFileName(fileName(content));
         String text = "File: " + name + caption(content);
         if (!received)
            return text + state(cursor, typeColumn, status);
         if (status == 2)
            return text + " (downloading " + (progress != null ? progress : "0%") + ")";
         if (status == 404)
            return text + " (download failed, tap to retry)";
         return text + (receivedFile(fileName(content)).exists() ? " (saved)" : " (tap to download)");
      }
      if (filePath != null && !received) {
         String text = "File: " + new File(filePath).getName();
         if (status == -1)
            return text + " (sending " + (progress != null ? progress : "0%") + ")";
         if (status == 404)
            return text + " (sending failed, tap to retry)";
         return text;
      }
      if (content.startsWith(CONTACT_START) && content.endsWith("}}"))
         return "Contact: " + content.substring(CONTACT_START.length(), content.length() - 2)
               + state(cursor, typeColumn, status);
      return content + state(cursor, typeColumn, status);
   }

   /** A sent row's state in a word: sending (-1), delivered (200) or seen (3210, the peer's receipt). */
   private static String state(Cursor cursor, String typeColumn, int status) {
      if (cursor.getInt(cursor.getColumnIndex(typeColumn)) != 0)
         return "";
      return status == 3210 ? " (seen)" : status == 200 ? " (delivered)" : status == -1 ? " (sending)" : "";
   }

   private static void onRowClicked(Context context, Cursor cursor, String contentColumn, String typeColumn) {
      String content = cursor.getString(cursor.getColumnIndex(contentColumn));
      String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
      String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
      String number = cursor.getString(cursor.getColumnIndex("number"));
      int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
      boolean received = cursor.getInt(cursor.getColumnIndex(typeColumn)) == 1;
      // group rows carry their group id, one-to-one rows have none
      int groupColumn = cursor.getColumnIndex("groupid");
      String group = groupColumn >= 0 ? cursor.getString(groupColumn) : "";
      if (received && content.startsWith(FILE_START) && content.endsWith(FILE_END) && status != 2
            && !receivedFile(fileName(content)).exists()) {
         String serverName = fileName(content);
         String localPath = receivedFile(serverName).getPath();
         send(context, "filedownloadretry", new String[]{number, group, localPath + captionPart(content), callerId,
               serverName});
      } else if (!received && filePath != null && status == 404) {
         send(context, "fileuploadretry", new String[]{group.length() != 0 ? "" : number, group, filePath, callerId});
      }
   }

   /** The server name inside sendFILE:{{{name:::::caption}}}. */
   private static String fileName(String content) {
      String inner = content.substring(FILE_START.length(), content.length() - FILE_END.length());
      int split = inner.indexOf(":::::");
      return split < 0 ? inner : inner.substring(0, split);
   }

   private static String captionPart(String content) {
      String inner = content.substring(FILE_START.length(), content.length() - FILE_END.length());
      int split = inner.indexOf(":::::");
      return split < 0 ? "" : inner.substring(split);
   }

   private static String caption(String content) {
      String part = captionPart(content);
      return part.length() == 0 ? "" : " - " + part.substring(5);
   }

   /** Sends one request (key and its values) to the dialer service on "dialerguiintent". */
   static void send(Context context, String key, String[] value) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra(key, value);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
   }
}
