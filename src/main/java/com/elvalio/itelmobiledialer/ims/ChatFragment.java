package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

/**
 * A one-to-one chat (or, in SMS mode, an SMS conversation) with conversationNumber: the messages,
 * a message bar, an options panel and an inline contact picker. While it is resumed its chat is
 * the one open on screen (ChatConfig), so its messages raise no notification.
 */
public class ChatFragment extends Fragment {
   private static final String ARG_PHONE = "phone";
   private static final String ARG_SMS = "sms";
   static final int REQUEST_PICK_FILE = 7;

   public static String conversationNumber;

   public ArrayList<String> selectedNumbers;
   public boolean isSelectionMode;
   public View optionsPanel;
   public View contactPickerView;
   public View messageBar;
   public final ContactList contactList = new ContactList();
   public EditText messageInput;

   private boolean isSms;
   private SimpleCursorAdapter messageAdapter;
   private ContentObserver messageObserver;
   private BroadcastReceiver progressReceiver;

   /**
    * The inline contact picker's adapter (a SelectionAdapter when rows can be ticked).
    */
   public static final class ContactList {
      public RecyclerView.Adapter adapter;
   }

   public static ChatFragment newInstance(String phone, boolean isSms) {
      ChatFragment fragment = new ChatFragment();
      Bundle args = new Bundle();
      args.putString(ARG_PHONE, phone);
      args.putBoolean(ARG_SMS, isSms);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      conversationNumber = getArguments().getString(ARG_PHONE);
      isSms = getArguments().getBoolean(ARG_SMS, false);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_chat, container, false);
      ListView messageList = (ListView) view.findViewById(R.id.lvChatMessages);
      optionsPanel = view.findViewById(R.id.llChatOptionsPanel);
      contactPickerView = view.findViewById(R.id.llChatContactPicker);
      messageBar = view.findViewById(R.id.llChatMessageBar);
      messageInput = (EditText) view.findViewById(R.id.etChatMessage);

      messageAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
            new String[]{"content"}, new int[]{android.R.id.text1}, 0);
      messageList.setAdapter(messageAdapter);
      ChatRows.bind(messageList, messageAdapter, "content", "type");

      String draft = MessageDrafts.take(conversationNumber);
      if (draft != null)
         messageInput.setText(draft);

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
            intent.putExtra("KEY_PHONE_NUMBER", conversationNumber);
            startActivity(intent);
         }
      });
      ChatRows.bindFileOptions(this, view, new Runnable() {
         @Override
         public void run() {
            hideOptionsPanel();
         }
      });
      return view;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      ChatRows.onFilePicked(this, requestCode, resultCode, data);
   }

   @Override
   public void onResume() {
      super.onResume();
      ChatConfig.ownNumber = conversationNumber;
      ChatConfig.ownChatEnabled = true;
      DataHelper.getInstance(getActivity()).clearMessageNotifications(conversationNumber);
      messageObserver = new ContentObserver(new Handler()) {
         @Override
         public void onChange(boolean selfChange) {
            loadMessages();
         }
      };
      getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messageObserver);
      progressReceiver = ChatRows.registerProgress(getActivity(), messageAdapter);
      loadMessages();
   }

   @Override
   public void onPause() {
      ChatConfig.ownChatEnabled = false;
      getActivity().getContentResolver().unregisterContentObserver(messageObserver);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      messageAdapter.changeCursor(null);
      super.onDestroyView();
   }

   private void loadMessages() {
      Cursor cursor = DataHelper.getInstance(getActivity()).getMessagesByNumber(conversationNumber);
      messageAdapter.changeCursor(cursor);
   }

   /**
    * Sends the typed text (not an empty or blank one) through the dialer service, as an SMS in
    * SMS mode, and clears the bar.
    */
   void sendMessage() {
      String text = messageInput.getText().toString();
      if (text.trim().length() == 0)
         return;
      if (isSms)
         IntentUtil.BroadcastSender.sendSmsCompose(conversationNumber, text);
      else
         IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_MESSAGE, conversationNumber, text);
      messageInput.setText("");
   }

   public void onFileChosen(int requestCode, String filePath) {
      ChatRows.sendFile(getActivity(), conversationNumber, "", filePath);
   }

   public void exitSelectionMode() {
      isSelectionMode = false;
   }

   public void hideOptionsPanel() {
      optionsPanel.setVisibility(View.GONE);
   }
}
