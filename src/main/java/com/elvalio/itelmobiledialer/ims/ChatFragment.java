package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

/**
 * A one-to-one chat (or, in SMS mode, an SMS conversation) with conversationNumber: the messages,
 * a message bar, an options panel and an inline contact picker. While it is resumed its chat is
 * the one open on screen (ChatConfig), so its messages raise no notification. "New group" in the
 * options opens the picker of app contacts; its confirm opens a new group of the peer and the
 * ticked numbers, named after them (MessageActivity's GROUP_NAME and SELECTED_NUMBERS).
 */
public class ChatFragment extends ChatScreenFragment {
   private static final String ARG_PHONE = "phone";
   private static final String ARG_SMS = "sms";

   public static String conversationNumber;

   public View messageBar;

   private boolean isSms;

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
      View view = createChatView(inflater, container, "content", "type", "KEY_PHONE_NUMBER");
      messageBar = view.findViewById(R.id.llChatMessageBar);
      View newGroup = view.findViewById(R.id.tvChatNewGroup);
      newGroup.setVisibility(isSms ? View.GONE : View.VISIBLE);
      newGroup.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideOptionsPanel();
            RecyclerView list = contactPickerView.findViewById(R.id.rvChatContactPicker);
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            contactList.adapter = new ContactPickerAdapter(getActivity(), conversationNumber);
            list.setAdapter(contactList.adapter);
            contactPickerView.setVisibility(View.VISIBLE);
            messageBar.setVisibility(View.GONE);
         }
      });
      view.findViewById(R.id.bChatCreateGroup).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (selectedNumbers == null || selectedNumbers.isEmpty())
               return;
            ArrayList<String> members = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            members.add(conversationNumber);
            members.addAll(selectedNumbers);
            for (String number : members)
               names.add(MessageActivity.senderName(getActivity(), number, null));
            startActivity(new Intent(getActivity(), MessageActivity.class)
                  .putExtra("GROUP_NAME", TextUtils.join(", ", names))
                  .putStringArrayListExtra("SELECTED_NUMBERS", members));
         }
      });
      return view;
   }

   @Override
   String conversationKey() {
      return conversationNumber;
   }

   @Override
   public void onResume() {
      super.onResume();
      ChatConfig.ownNumber = conversationNumber;
      ChatConfig.ownChatEnabled = true;
      DataHelper.getInstance(getActivity()).clearMessageNotifications(conversationNumber);
      watchMessages();
      loadMessages();
   }

   @Override
   public void onPause() {
      ChatConfig.ownChatEnabled = false;
      stopWatchingMessages();
      super.onPause();
   }

   @Override
   void loadMessages() {
      Cursor cursor = DataHelper.getInstance(getActivity()).getMessagesByNumber(conversationNumber);
      showMessages(cursor);
   }

   /**
    * Sends the typed text (not an empty or blank one) through the dialer service, as an SMS in
    * SMS mode, and clears the bar.
    */
   @Override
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
}
