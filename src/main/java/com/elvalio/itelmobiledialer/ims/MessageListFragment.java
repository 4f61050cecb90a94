/*
 * Shows the conversations from getCombinedMessageLogs in a two-line list, with a placeholder view
 * when the list is empty. The list reloads on any change under MESSAGES_HISTORY_URI, but only
 * between onResume and onPause, where a new observer is registered and then unregistered; each
 * resume also loads once. A row's first line turns its number into a display name with
 * MessageActivity.senderName, passing the row's groupid. A tap opens MessageActivity.chatIntent
 * with that row's number and groupid.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

/**
 * The conversations, one row per number and per group with its newest message, newest first. A
 * tap opens the chat or the group chat.
 */
public class MessageListFragment extends Fragment {
   private SimpleCursorAdapter adapter;
   private ContentObserver observer;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_message_list, container, false);
      ListView list = view.findViewById(R.id.lvConversations);
      list.setEmptyView(view.findViewById(R.id.tvNoConversations));
      adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
            new String[]{"number", "messagecontent"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
      // A group row is named by its group, a direct row by the contact's name or its number.
      adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
         @Override
         public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Returning false leaves the default binding to fill text2 from messagecontent.
            if (view.getId() != android.R.id.text1)
               return false;
            ((TextView) view).setText(MessageActivity.senderName(getActivity(), cursor.getString(columnIndex),
                  cursor.getString(cursor.getColumnIndex("groupid"))));
            return true;
         }
      });
      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            Cursor cursor = adapter.getCursor();
            // Moves the adapter's own cursor to the tapped row; if the row no longer exists, the
            // tap does nothing.
            if (cursor == null || !cursor.moveToPosition(position))
               return;
            // Direct-chat rows have a null groupid.
            startActivity(MessageActivity.chatIntent(getActivity(), cursor.getString(cursor.getColumnIndex("number")),
                  cursor.getString(cursor.getColumnIndex("groupid"))));
         }
      });
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
      observer = new ContentObserver(new Handler()) {
         @Override
         public void onChange(boolean selfChange) {
            load();
         }
      };
      // Registering with true also reports changes to URIs below MESSAGES_HISTORY_URI.
      getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_HISTORY_URI, true, observer);
      load();
   }

   @Override
   public void onPause() {
      getActivity().getContentResolver().unregisterContentObserver(observer);
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      // changeCursor closes the old cursor, so the last one is not left open after the view is
      // gone.
      adapter.changeCursor(null);
      super.onDestroyView();
   }

   private void load() {
      // Each reload swaps in a new cursor and closes the previous one.
      adapter.changeCursor(DataHelper.getInstance(getActivity()).getCombinedMessageLogs());
   }
}
