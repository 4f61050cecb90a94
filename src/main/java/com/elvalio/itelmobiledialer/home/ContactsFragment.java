/*
 * The Recents tab is built from DataHelper.searchCallLogs through loader 0. The loader's cursor is
 * folded by group into CallEntry rows, which ContactsAdapter draws. A row's taps call back into
 * the fragment: toggleSelection keeps selectedNumbers, selectionMode and the delete button in
 * step, and openDetails starts CallLogDetailsActivity. The delete button opens a dialog whose
 * listeners receive the fragment. refreshContacts leaves selection mode and restarts the loader.
 * The static isVisible follows resume, pause and the pager's visibility hint.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.PhoneLookupResult;
import com.elvalio.itelmobiledialer.databaseentry.TimeEntry;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.video.VideoSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Recents tab: the call log, newest first, one row per run of calls with the same number. A
 * row opens CallLogDetailsActivity; its buttons call back; a long press starts selecting rows for
 * deletion.
 */
public final class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks {
   /**
    * True while the tab is on screen; DataHelper counts missed calls only while it is false.
    */
   public static boolean isVisible = false;

   /**
    * toggleSelection sets it true while any row is selected, and refreshContacts clears it. The
    * adapter reads it on each bind to show the checkboxes and to choose what a row tap does.
    */
   boolean selectionMode = false;
   /**
    * One entry per selected row: the comma-joined ids of that number's log rows, the form
    * DataHelper.deleteCallLogs takes.
    */
   ArrayList<String> selectedNumbers = new ArrayList<>();

   private ContactsAdapter adapter;
   private TextView emptyView;
   private Button deleteButton;

   public static Fragment newInstance() {
      return new ContactsFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_recents, container, false);
      RecyclerView recyclerView = view.findViewById(R.id.recents_list);
      emptyView = view.findViewById(R.id.recents_empty);
      deleteButton = view.findViewById(R.id.recents_delete);
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      adapter = new ContactsAdapter(this);
      recyclerView.setAdapter(adapter);
      deleteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            confirmDelete();
         }
      });
      // Id 0 is the loader that refreshContacts restarts. initLoader reuses an existing loader and
      // its data when the view is recreated.
      getLoaderManager().initLoader(0, null, this);
      return view;
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      // Both conditions are needed because the pager can mark a page visible before it is resumed;
      // onResume sets the flag again from the hint.
      isVisible = isVisibleToUser && isResumed();
   }

   @Override
   public void onResume() {
      super.onResume();
      isVisible = getUserVisibleHint();
   }

   @Override
   public void onPause() {
      isVisible = false;
      super.onPause();
   }

   /**
    * Leaves selection mode and loads the log again.
    */
   void refreshContacts() {
      selectionMode = false;
      selectedNumbers.clear();
      // The delete button exists only after onCreateView, and the loader manager is used only
      // while the fragment is added. These checks let the method run before the view exists or
      // after detaching.
      if (deleteButton != null) {
         deleteButton.setVisibility(View.GONE);
      }
      if (isAdded()) {
         getLoaderManager().restartLoader(0, null, this);
      }
   }

   private void confirmDelete() {
      // The negative button goes to ContactsDeleteDismissListener, and a cancel (back key or
      // outside touch) goes to ContactsDeleteCancelListener.
      new AlertDialog.Builder(getActivity())
            .setMessage(R.string.confirm_call_log_delete)
            .setPositiveButton(android.R.string.ok, new ContactsDeleteConfirmListener(this))
            .setNegativeButton(android.R.string.cancel, new ContactsDeleteDismissListener(this))
            .setOnCancelListener(new ContactsDeleteCancelListener(this))
            .show();
   }

   private void toggleSelection(CallEntry entry) {
      // Entries are matched by their ids string. Selecting an entry with ids "9,8" adds "9,8", and
      // selecting it again removes it; selection mode ends when the list empties.
      if (selectedNumbers.contains(entry.ids)) {
         selectedNumbers.remove(entry.ids);
      } else {
         selectedNumbers.add(entry.ids);
      }
      selectionMode = !selectedNumbers.isEmpty();
      deleteButton.setVisibility(selectedNumbers.isEmpty() ? View.GONE : View.VISIBLE);
      // Every row is rebound, so all checkboxes appear or vanish together when selectionMode
      // changes.
      adapter.notifyDataSetChanged();
   }

   private void openDetails(CallEntry entry) {
      Intent intent = new Intent(getActivity(), CallLogDetailsActivity.class);
      intent.putExtra("number", entry.number);
      // Only an entry matched to a contact gets the "lookup" extra; its contact id is looked up
      // again from the number.
      if (entry.lookupKey != null) {
         PhoneLookupResult lookup = new PhoneLookupResult();
         lookup.lookupKey = entry.lookupKey;
         lookup.displayName = entry.name;
         lookup.contactId = ContactInfoUtil.getContactId(getActivity(), entry.number);
         intent.putExtra("lookup", lookup);
      }
      // Each call of the run goes along, with its time, duration and type.
      intent.putParcelableArrayListExtra("data", entry.times);
      // The value is derived from the number's hash. % 10 gives -9 to 9 and Math.abs folds it to 0
      // to 9, so a given number always yields the same value.
      intent.putExtra("Random number", Math.abs(entry.number.hashCode() % 10));
      startActivity(intent);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return new AsyncCursorLoader(getActivity()) {
         @Override
         public Cursor loadCursor() {
            Cursor cursor = DataHelper.getInstance(getContext()).searchCallLogs("");
            if (cursor != null) {
               registerObserver(cursor, DataHelper.LOG_URI);
            }
            // A null cursor is passed on as is; group turns it into an empty list and the empty
            // view shows.
            return cursor;
         }
      };
   }

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // group copies every row into CallEntry objects, so the adapter never reads the cursor
      // itself.
      adapter.entries = group((Cursor) data);
      adapter.notifyDataSetChanged();
      emptyView.setVisibility(adapter.entries.isEmpty() ? View.VISIBLE : View.GONE);
   }

   @Override
   public void onLoaderReset(Loader loader) {
      // The entries built from the reset cursor are dropped, so no row refers to it.
      adapter.entries = new ArrayList<>();
      adapter.notifyDataSetChanged();
   }

   /**
    * Folds consecutive rows of one number (the cursor is newest first) into one entry; the newest
    * call gives the entry its type.
    */
   private static ArrayList<CallEntry> group(Cursor cursor) {
      // Example, newest first: 555 (id 9), 555 (id 8), 777 (id 7), 555 (id 6) give three entries.
      // They are 555 with ids "9,8" and two times, 777 with "7", and 555 with "6", because only
      // neighbouring rows merge.
      ArrayList<CallEntry> entries = new ArrayList<>();
      if (cursor == null || !cursor.moveToFirst()) {
         return entries;
      }
      CallEntry current = null;
      do {
         String number = cursor.getString(cursor.getColumnIndex("number"));
         // A null number becomes "", so equals can compare it and neighbouring rows with no number
         // merge.
         if (number == null) {
            number = "";
         }
         if (current == null || !current.number.equals(number)) {
            current = new CallEntry();
            current.number = number;
            current.name = cursor.getString(cursor.getColumnIndex("name"));
            current.lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            // An entry is subscribed when its newest row has a subscribed_number; only subscribed
            // entries can show the video button.
            current.subscribed = cursor.getString(cursor.getColumnIndex("subscribed_number")) != null;
            current.type = cursor.getInt(cursor.getColumnIndex("type"));
            current.paid = cursor.getInt(cursor.getColumnIndex("call_type"));
            current.date = cursor.getLong(cursor.getColumnIndex("date"));
            current.ids = cursor.getString(cursor.getColumnIndex("_id"));
            entries.add(current);
         } else {
            // ids grows newest first; this is the comma-joined form that selectedNumbers holds.
            current.ids = current.ids + "," + cursor.getString(cursor.getColumnIndex("_id"));
         }
         // Every row, new or merged, adds a TimeEntry, so times.size() is the call count shown on
         // the row.
         TimeEntry time = new TimeEntry();
         time.time = cursor.getLong(cursor.getColumnIndex("date"));
         time.duration = cursor.getInt(cursor.getColumnIndex("duration"));
         time.callType = cursor.getInt(cursor.getColumnIndex("type"));
         current.times.add(time);
      } while (cursor.moveToNext());
      return entries;
   }

   /**
    * One row: a run of calls with the same number.
    */
   static final class CallEntry {
      String number;
      String name;
      String lookupKey;
      boolean subscribed;
      /** log type of the newest call: 0 outgoing, 1 incoming, 2 missed */
      int type;
      /** 1 when the newest call was a paid call */
      int paid;
      /**
       * date is the newest call's time, shown on the row; each call's own time is in times.
       */
      long date;
      String ids;
      ArrayList<TimeEntry> times = new ArrayList<>();
   }

   static final class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
      final ContactsFragment fragment;
      /**
       * onLoadFinished and onLoaderReset replace the list as a whole.
       */
      ArrayList<CallEntry> entries = new ArrayList<>();

      ContactsAdapter(ContactsFragment fragment) {
         this.fragment = fragment;
      }

      @Override
      public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent, parent, false);
         return new ContactViewHolder(this, view);
      }

      @Override
      public void onBindViewHolder(ContactViewHolder holder, int position) {
         final CallEntry entry = entries.get(position);
         // The label is the name when it is non-empty and otherwise the number. A run of three
         // calls reads "label (3)".
         String label = entry.name != null && entry.name.length() > 0 ? entry.name : entry.number;
         holder.nameText.setText(entry.times.size() > 1 ? label + " (" + entry.times.size() + ")" : label);
         holder.detailsText.setText(DateFormat.getDateTimeInstance().format(new Date(entry.date)));
         // Any type other than 2 or 1 gets the outgoing arrow.
         if (entry.type == 2) {
            holder.typeIcon.setImageResource(R.drawable.arrow_down_red);
         } else if (entry.type == 1) {
            holder.typeIcon.setImageResource(R.drawable.green_arrow_down);
         } else {
            holder.typeIcon.setImageResource(R.drawable.green_arrow_up);
         }
         holder.selectedBox.setVisibility(fragment.selectionMode ? View.VISIBLE : View.GONE);
         // The check state is read from selectedNumbers on every bind, so a recycled view never
         // keeps another row's checkmark.
         holder.selectedBox.setChecked(fragment.selectedNumbers.contains(entry.ids));
         holder.callButton.setOnClickListener(new ContactActionClickListener(holder, false, entry.number, entry.paid));
         if (entry.subscribed && VideoSettings.videoCallEnabled) {
            holder.videoButton.setVisibility(View.VISIBLE);
            // The video call gets the number with every non-digit removed, e.g. "+65 9123 4567"
            // becomes "6591234567"; the voice call gets the number unchanged.
            holder.videoButton.setOnClickListener(new ContactActionClickListener(holder, true,
                  entry.number.replaceAll("\\D", ""), entry.paid));
         } else {
            holder.videoButton.setVisibility(View.GONE);
         }
         holder.nameText.setOnClickListener(fragment.selectionMode ? null
               : new ContactNameClickListener(holder, entry.lookupKey, entry.number));
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A tap toggles the row in selection mode and otherwise opens the details. The long
               // press below toggles in either mode, and that is how selection mode starts.
               if (fragment.selectionMode) {
                  fragment.toggleSelection(entry);
               } else {
                  fragment.openDetails(entry);
               }
            }
         });
         holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               fragment.toggleSelection(entry);
               // Returning true consumes the long press, so no click follows it.
               return true;
            }
         });
      }

      @Override
      public int getItemCount() {
         return entries.size();
      }

      static final class ContactViewHolder extends RecyclerView.ViewHolder {
         final ContactsAdapter adapter;
         final CheckBox selectedBox;
         final ImageView typeIcon;
         final TextView nameText;
         final TextView detailsText;
         final ImageView videoButton;
         final ImageView callButton;

         ContactViewHolder(ContactsAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            selectedBox = view.findViewById(R.id.recent_selected);
            typeIcon = view.findViewById(R.id.recent_type_icon);
            nameText = view.findViewById(R.id.recent_name);
            detailsText = view.findViewById(R.id.recent_details);
            videoButton = view.findViewById(R.id.recent_video);
            callButton = view.findViewById(R.id.recent_call);
         }
      }
   }
}
