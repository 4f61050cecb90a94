/*
 * Runs a group chat on top of ChatScreenFragment's shared view, adding rename, add-member,
 * remove-member and leave actions that are sent to the dialer service as IntentUtil broadcasts.
 * groupId comes from the arguments in onCreate; when the fragment is made from a name and member
 * numbers instead, it asks for the group to be created, and groupId stays null until groupReceiver
 * accepts a matching group. While groupId is null, loadMessages, sendMessage, the group actions
 * and onFileChosen return without sending anything. onResume marks the group as open in
 * GroupChatConfig, clears its notifications and starts watching; onPause undoes the flag and the
 * watching.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

/**
 * A group chat: the group's messages, a message bar, an options panel and an inline contact
 * picker. Made with a group name and member numbers, it first asks the dialer service to create
 * the group. While it is resumed its group is the one open on screen (GroupChatConfig).
 */
public class GroupChatFragment extends ChatScreenFragment {
   private static final String ARG_GROUP_ID = "group_id";
   private static final String ARG_GROUP_NAME = "group_name";
   private static final String ARG_NUMBERS = "numbers";
   private static final int MESSAGE_LIMIT = 50;

   /**
    * Static, so all instances share it: each onCreate overwrites it from its own arguments, and
    * one made from a name resets it to null.
    */
   public static String groupId;

   /**
    * A group made here has no id until the switch confirms it: the first group of this name that
    * the user created becomes this chat's group.
    */
   private final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String id = intent.getStringExtra("update_group_members");
         String groupName = getArguments().getString(ARG_GROUP_NAME);
         DataHelper db = DataHelper.getInstance(context);
         // All four checks must pass. For a chat made with the name "Team", a broadcast id is
         // accepted only if its stored name is "Team" and getGroupCreator returns 1 for it. Once
         // groupId is set, every later broadcast is ignored.
         if (groupId == null && id != null && groupName != null && groupName.equals(db.getGroupName(id))
               && db.getGroupCreator(id) == 1) {
            groupId = id;
            // The receiver is registered only while the fragment is resumed. onResume left
            // ownGroupEnabled false because groupId was still null, so it is set here.
            GroupChatConfig.ownGroupId = groupId;
            GroupChatConfig.ownGroupEnabled = true;
            // Earlier loads returned early without an id, so the messages are loaded now.
            loadMessages();
         }
      }
   };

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
      // A fragment made from a name and numbers has no ARG_GROUP_ID, so groupId is null here.
      groupId = getArguments().getString(ARG_GROUP_ID);
      String groupName = getArguments().getString(ARG_GROUP_NAME);
      // Sent only on a fresh create, so recreating the fragment from saved state does not ask for
      // the same group again.
      if (groupName != null && savedInstanceState == null) {
         // creategroup takes the members joined with ";" and the group name
         ChatRows.send(getActivity(), "creategroup",
               new String[]{TextUtils.join(";", getArguments().getStringArrayList(ARG_NUMBERS)), groupName});
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Rows show messagecontent, messagetype separates received from sent, and "share contact"
      // passes the group id under KEY_GROUP_ID.
      View view = createChatView(inflater, container, "messagecontent", "messagetype", "KEY_GROUP_ID");
      view.findViewById(R.id.llGroupOptions).setVisibility(View.VISIBLE);
      view.findViewById(R.id.tvGroupRename).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The dialog starts with the current group name.
            askText(R.string.chat_group_rename, DataHelper.getInstance(getActivity()).getGroupName(groupId),
                  IntentUtil.IntentType.CHANGE_GROUP_NAME);
         }
      });
      view.findViewById(R.id.tvGroupAddMember).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            askText(R.string.chat_group_add, "", IntentUtil.IntentType.ADD_MEMBER_TO_GROUP);
         }
      });
      view.findViewById(R.id.tvGroupRemoveMember).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (groupId == null)
               return;
            hideOptionsPanel();
            // The same array supplies the dialog items and the lookup by which, so the number
            // removed is the one tapped.
            final String[] members = DataHelper.getInstance(getActivity()).getGroupNumbers(groupId);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.chat_group_remove)
                  .setItems(members, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.REMOVE_MEMBER_FROM_GROUP, groupId,
                              members[which]);
                     }
                  }).show();
         }
      });
      view.findViewById(R.id.tvGroupLeave).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (groupId == null)
               return;
            hideOptionsPanel();
            // Leaving carries an empty text.
            IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.LEAVE_GROUP, groupId, "");
         }
      });
      return view;
   }

   @Override
   String conversationKey() {
      return groupId;
   }

   @Override
   public void onResume() {
      super.onResume();
      GroupChatConfig.ownGroupId = groupId;
      // Enabled only when there is an id, so a group still being created suppresses no
      // notifications.
      GroupChatConfig.ownGroupEnabled = groupId != null;
      if (groupId != null)
         DataHelper.getInstance(getActivity()).clearGroupMessageNotifications(groupId);
      // Watching starts before the first load, so a change just after that load still triggers a
      // reload.
      watchMessages();
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupReceiver,
            new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
      loadMessages();
   }

   @Override
   public void onPause() {
      // Only the flag is cleared; ownGroupId keeps its value, which has no effect while the flag
      // is false.
      GroupChatConfig.ownGroupEnabled = false;
      stopWatchingMessages();
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupReceiver);
      super.onPause();
   }

   @Override
   void loadMessages() {
      if (groupId == null)
         return;
      // At most MESSAGE_LIMIT (50) messages; showMessages also reports unseen received ones as
      // seen.
      Cursor cursor = DataHelper.getInstance(getActivity()).getGroupMessages(groupId, MESSAGE_LIMIT);
      showMessages(cursor);
   }

   /**
    * Sends the typed text (not an empty or blank one) to the group and clears the bar.
    */
   @Override
   void sendMessage() {
      String text = messageInput.getText().toString();
      // Blank text is ignored, but non-blank text is sent untrimmed, with its spaces kept.
      if (text.trim().length() == 0 || groupId == null)
         return;
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, groupId, text);
      messageInput.setText("");
   }

   /**
    * Asks for a text (the new name, or the numbers to add joined with ";") and sends it to the
    * dialer service as the request of the given type for this group.
    */
   private void askText(int title, String current, final IntentUtil.IntentType type) {
      if (groupId == null)
         return;
      hideOptionsPanel();
      final EditText input = new EditText(getActivity());
      input.setText(current);
      input.setHint(R.string.chat_group_add_hint);
      new AlertDialog.Builder(getActivity()).setTitle(title).setView(input)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The entry is trimmed and sent only if something is left, so an empty dialog
                  // sends nothing.
                  String text = input.getText().toString().trim();
                  if (text.length() != 0)
                     IntentUtil.BroadcastSender.sendWithKey(type, groupId, text);
               }
            }).setNegativeButton(android.R.string.cancel, null).show();
   }

   public void onFileChosen(int requestCode, String filePath) {
      // A group still being created has no id yet: its file cannot be addressed.
      if (groupId == null) {
         Toast.makeText(getActivity(), R.string.chat_group_not_ready, Toast.LENGTH_SHORT).show();
         return;
      }
      // Sent with an empty first argument and the group id as the address.
      ChatRows.sendFile(getActivity(), "", groupId, filePath);
   }
}
