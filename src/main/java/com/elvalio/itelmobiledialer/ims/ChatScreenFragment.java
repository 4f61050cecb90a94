package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.fileimport.FileImporter;

import java.util.ArrayList;

/**
 * What ChatFragment and GroupChatFragment share on the fragment_chat layout: the messages (their
 * rows read through ChatRows), the message bar with the conversation's draft, the options panel
 * with "share contact", "Drive" and "send a file" (each closes the panel first), the inline
 * contact picker, and the watching of the messages and their transfer progress. Typing in the bar
 * tells the peer or group ("typing"), the peer's typing is shown until its next message, and each
 * received message shown is reported seen ("seen").
 */
abstract class ChatScreenFragment extends Fragment {
   static final int REQUEST_PICK_FILE = 7;

   public ArrayList<String> selectedNumbers;
   public boolean isSelectionMode;
   public View optionsPanel;
   public View contactPickerView;
   public final ContactList contactList = new ContactList();
   public EditText messageInput;

   SimpleCursorAdapter messageAdapter;
   private ContentObserver messageObserver;
   private BroadcastReceiver progressReceiver;
   private String typeColumn;
   private TextView typingView;

   /** Shows the peer's typing ("typing" on messageintent: the number, or "groupid:number" in a group). */
   private final BroadcastReceiver typingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String typing = intent.getStringExtra("typing");
         String key = conversationKey();
         if (typing == null || key == null)
            return;
         String who = !isGroup() ? (typing.equals(key) ? key : null)
               : typing.startsWith(key + ":") ? typing.substring(key.length() + 1) : null;
         if (who != null) {
            typingView.setText(getString(R.string.chat_typing, MessageActivity.senderName(context, who, null)));
            typingView.setVisibility(View.VISIBLE);
         }
      }
   };

   /**
    * The inline contact picker's adapter (a SelectionAdapter when rows can be ticked).
    */
   public static final class ContactList {
      public RecyclerView.Adapter adapter;
   }

   /**
    * This chat's number or group id, read when needed: the key of its draft and the chat a
    * contact is shared to.
    */
   abstract String conversationKey();

   abstract void loadMessages();

   abstract void sendMessage();

   /**
    * Inflates fragment_chat with rows showing contentColumn (typeColumn tells received from sent
    * ones), puts back the chat's draft (none without a key) and wires the bar and the options;
    * "share contact" hands the chat to ShareMultipleContactInChatActivity as shareExtra.
    */
   View createChatView(LayoutInflater inflater, ViewGroup container, String contentColumn, String typeColumn,
                       final String shareExtra) {
      View view = inflater.inflate(R.layout.fragment_chat, container, false);
      ListView messageList = view.findViewById(R.id.lvChatMessages);
      optionsPanel = view.findViewById(R.id.llChatOptionsPanel);
      contactPickerView = view.findViewById(R.id.llChatContactPicker);
      messageInput = view.findViewById(R.id.etChatMessage);
      typingView = view.findViewById(R.id.tvChatTyping);
      this.typeColumn = typeColumn;

      messageAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
            new String[]{contentColumn}, new int[]{android.R.id.text1}, 0);
      messageList.setAdapter(messageAdapter);
      ChatRows.bind(messageList, messageAdapter, contentColumn, typeColumn);

      String key = conversationKey();
      if (key != null) {
         String draft = MessageDrafts.take(key);
         if (draft != null)
            messageInput.setText(draft);
      }
      messageInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > 0 && s.toString().trim().length() != 0)
               tell("typing", null);
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });

      view.findViewById(R.id.ibChatSend).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            sendMessage();
         }
      });
      view.findViewById(R.id.ibChatOptions).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (optionsPanel.getVisibility() == View.VISIBLE)
               hideOptionsPanel();
            else
               optionsPanel.setVisibility(View.VISIBLE);
         }
      });
      view.findViewById(R.id.tvChatShareContact).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideOptionsPanel();
            Intent intent = new Intent(getActivity(), ShareMultipleContactInChatActivity.class);
            intent.putExtra(shareExtra, conversationKey());
            startActivity(intent);
         }
      });
      view.findViewById(R.id.tvChatDrive).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideOptionsPanel();
            FileImporter.pickFromDrive(getActivity());
         }
      });
      view.findViewById(R.id.tvChatSendFile).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideOptionsPanel();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_PICK_FILE);
         }
      });
      return view;
   }

   /** Hands a file picked through "send a file" to the chat screen, or says its path can't be read. */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
         String path = FileImporter.localPath(getActivity(), data.getData());
         if (path != null)
            ((MessageCallbacks) getActivity()).onFileChosen(requestCode, path);
         else
            Toast.makeText(getActivity(), R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
      }
   }

   /** Reloads the messages on every change and shows their transfer progress, until stopWatchingMessages. */
   void watchMessages() {
      messageObserver = new ContentObserver(new Handler()) {
         @Override
         public void onChange(boolean selfChange) {
            loadMessages();
         }
      };
      getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messageObserver);
      progressReceiver = ChatRows.registerProgress(getActivity(), messageAdapter);
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(typingReceiver,
            new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
   }

   void stopWatchingMessages() {
      getActivity().getContentResolver().unregisterContentObserver(messageObserver);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(typingReceiver);
   }

   /**
    * Shows the messages. A received one not yet reported (deliverystatus 100, as it was stored on
    * arrival) is reported seen to its sender or group, marked seen (3210) here, and ends the
    * sender's typing.
    */
   void showMessages(Cursor cursor) {
      messageAdapter.changeCursor(cursor);
      DataHelper db = DataHelper.getInstance(getActivity());
      while (cursor != null && cursor.moveToNext()) {
         if (cursor.getInt(cursor.getColumnIndex(typeColumn)) != 1
               || cursor.getInt(cursor.getColumnIndex("deliverystatus")) != 100)
            continue;
         String callId = cursor.getString(cursor.getColumnIndex("callerid"));
         tell("seen", callId);
         if (isGroup())
            db.markGroupMessageSeen(callId);
         else
            db.markMessageSeen(callId);
         typingView.setVisibility(View.GONE);
      }
   }

   private boolean isGroup() {
      return this instanceof GroupChatFragment;
   }

   /** Asks the dialer service for "typing" or "seen" (of the message callId) in this chat. */
   private void tell(String request, String callId) {
      if (conversationKey() == null)
         return;
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra(request, conversationKey());
      intent.putExtra("isGroup", isGroup());
      if (callId != null)
         intent.putExtra("callID", callId);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
   }

   @Override
   public void onDestroyView() {
      messageAdapter.changeCursor(null);
      super.onDestroyView();
   }

   public void exitSelectionMode() {
      isSelectionMode = false;
   }

   public void hideOptionsPanel() {
      optionsPanel.setVisibility(View.GONE);
   }
}
