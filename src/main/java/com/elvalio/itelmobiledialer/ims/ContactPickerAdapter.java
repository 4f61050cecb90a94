/*
 * Lists the app's contacts other than one peer as rows with a tick, and reports the ticked numbers
 * to the host activity after every tap. The constructor reads the rows once from
 * searchContactsExcluding with the peer excluded and copies them into two parallel lists, names
 * and numbers, indexed by adapter position. Ticks are kept as numbers in a third list, so a tick
 * follows its number, not a screen row. The host must implement MessageCallbacks, because each tap
 * casts it to that interface.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.util.ArrayList;

/**
 * The rows of a chat's inline contact picker: the app contacts but the chat's peer, each with a
 * tick. A tap ticks or unticks a row and hands the ticked numbers to the host activity
 * (MessageCallbacks.setSelectedNumbers).
 */
final class ContactPickerAdapter extends RecyclerView.Adapter<ContactPickerAdapter.Row> implements SelectionAdapter {
   private final Activity host;
   private final ArrayList<String> names = new ArrayList<>();
   private final ArrayList<String> numbers = new ArrayList<>();
   private final ArrayList<String> selected = new ArrayList<>();

   static final class Row extends RecyclerView.ViewHolder {
      final CheckedTextView text;

      Row(View view) {
         super(view);
         text = view.findViewById(android.R.id.text1);
      }
   }

   ContactPickerAdapter(Activity host, String peer) {
      this.host = host;
      // Rows are read only here: contacts added or changed later appear only in a new adapter. The
      // cursor is closed once its values are copied.
      Cursor cursor = DataHelper.getInstance(host).searchContactsExcluding("", new String[]{peer});
      while (cursor != null && cursor.moveToNext()) {
         names.add(cursor.getString(cursor.getColumnIndex("name")));
         numbers.add(cursor.getString(cursor.getColumnIndex("processed_number")));
      }
      if (cursor != null)
         cursor.close();
   }

   @Override
   public Row onCreateViewHolder(ViewGroup parent, int viewType) {
      return new Row(LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
   }

   @Override
   public void onBindViewHolder(final Row row, int position) {
      row.text.setText(names.get(position) + "\n" + numbers.get(position));
      // Views are recycled, so the tick is set again on every bind from selected; without this a
      // reused row would keep the previous row's tick.
      row.text.setChecked(selected.contains(numbers.get(position)));
      row.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The position is read at tap time, not taken from the bind, because the row may have
            // moved since it was bound.
            String number = numbers.get(row.getAdapterPosition());
            // remove returns false when the number was not ticked, so it is added instead; two
            // taps on one row leave it unticked.
            if (!selected.remove(number))
               selected.add(number);
            notifyItemChanged(row.getAdapterPosition());
            ((MessageCallbacks) host).setSelectedNumbers(selected);
         }
      });
   }

   @Override
   public int getItemCount() {
      return numbers.size();
   }

   @Override
   public void clearSelection() {
      // Redraws every row, since any of them may have been ticked.
      selected.clear();
      notifyDataSetChanged();
   }
}
