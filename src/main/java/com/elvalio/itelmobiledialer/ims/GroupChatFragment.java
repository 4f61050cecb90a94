package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
 * A group chat: the group's messages, a message bar, an options panel and an inline contact
 * picker. Made with a group name and member numbers, it first asks the dialer service to create
 * the group. While it is resumed its group is the one open on screen (ImsSettingsH).
 */
public class GroupChatFragment extends Fragment {
   private static final String ARG_GROUP_ID = "group_id";
   private static final String ARG_GROUP_NAME = "group_name";
   private static final String ARG_NUMBERS = "numbers";
   private static final int MESSAGE_LIMIT = 50;

   public static String groupId;

   public ArrayList<String> selectedNumbers;
   public boolean isSelectionMode;
   public View optionsPanel;
   public View contactPickerView;
   public final ChatFragment.ContactList contactList = new ChatFragment.ContactList();
   public EditText messageInput;

   private SimpleCursorAdapter messageAdapter;
   private ContentObserver messageObserver;

   public static GroupChatFragment newInstance(String groupId) {
      GroupChatFragment fragment = new GroupChatFragment();
      Bundle args = new Bundle();
      args.putString(ARG_GROUP_ID, groupId);
      fragment.setArguments(args);
      return fragment;
   }

   public static GroupChatFragment newInstance(String groupName, ArrayList<String> numbers) {
      GroupChatFragment fragment = new GroupChatFragment();
      Bundle args = new Bundle();
      args.putString(ARG_GROUP_NAME, groupName);
      args.putStringArrayList(ARG_NUMBERS, numbers);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      groupId = getArguments().getString(ARG_GROUP_ID);
      String groupName = getArguments().getString(ARG_GROUP_NAME);
      if (groupName != null && savedInstanceState == null) {
         // creategroup takes the members joined with ";" and the group name
         Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
         intent.putExtra("creategroup", new String[]{TextUtils.join(";", getArguments().getStringArrayList(ARG_NUMBERS)),
               groupName});
         LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_chat, container, false);
      ListView messageList = (ListView) view.findViewById(R.id.lvChatMessages);
      optionsPanel = view.findViewById(R.id.llChatOptionsPanel);
      contactPickerView = view.findViewById(R.id.llChatContactPicker);
      contactList.recyclerView = (RecyclerView) view.findViewById(R.id.rvChatContactPicker);
      messageInput = (EditText) view.findViewById(R.id.etChatMessage);

      messageAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
            new String[]{"messagecontent"}, new int[]{android.R.id.text1}, 0);
      messageList.setAdapter(messageAdapter);

      if (groupId != null) {
         String draft = MessageDrafts.take(groupId);
         if (draft != null)
            messageInput.setText(draft);
      }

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
            intent.putExtra("KEY_GROUP_ID", groupId);
            startActivity(intent);
         }
      });
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
      ImsSettingsH.ownGroupId = groupId;
      ImsSettingsH.ownGroupEnabled = groupId != null;
      if (groupId != null)
         DataHelper.getInstance(getActivity()).clearGroupMessageNotifications(groupId);
      messageObserver = new ContentObserver(new Handler()) {
         @Override
         public void onChange(boolean selfChange) {
            loadMessages();
         }
      };
      getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messageObserver);
      loadMessages();
   }

   @Override
   public void onPause() {
      ImsSettingsH.ownGroupEnabled = false;
      getActivity().getContentResolver().unregisterContentObserver(messageObserver);
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      messageAdapter.changeCursor(null);
      super.onDestroyView();
   }

   private void loadMessages() {
      if (groupId == null)
         return;
      Cursor cursor = DataHelper.getInstance(getActivity()).getGroupMessages(groupId, MESSAGE_LIMIT);
      messageAdapter.changeCursor(cursor);
   }

   /**
    * Sends the typed text (not an empty or blank one) to the group and clears the bar.
    */
   void sendMessage() {
      String text = messageInput.getText().toString();
      if (text.trim().length() == 0 || groupId == null)
         return;
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, groupId, text);
      messageInput.setText("");
   }

   public void onFileChosen(int requestCode, String filePath) {
      throw new UnsupportedOperationException("Chat: one-to-one and group messages, files and shared contacts");
   }

   public void exitSelectionMode() {
      isSelectionMode = false;
   }

   public void hideOptionsPanel() {
      optionsPanel.setVisibility(View.GONE);
   }
}
