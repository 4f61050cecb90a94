/*
 * Shows a two-column grid of speed-dial tiles: starred contacts first, then the contacts that
 * match numbers from DataHelper.getTopCalledNumbers. A badge marks tiles whose lookup key has a
 * subscriber number. Loader 0 builds the tile list into speedDialEntries and loader 1 builds
 * numberByLookupKey, and each publishes by swapping in a newly filled collection. onLoadFinished
 * pads the tile list to four with placeholder entries that have contactId -1, and these render as
 * add tiles. Tapping an add tile opens the system contact picker and stars the picked contact.
 * Tapping a contact tile opens ContactActivity.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.helper.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.BitmapDecoder;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil.ContactEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class SpeedDialFragment extends Fragment implements LoaderManager.LoaderCallbacks {

  /**
   * Set to the most recent fragment that newInstance() returned.
   */
  private static Fragment instance = null;
  private SpeedDialAdapter adapter;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private RelativeLayout infoView;
  private ImageView speedDialInfoImage, hideInfoButton;
  /**
   * Display width in pixels, read in onCreateView.
   */
  private int screenWidth = 0;
  private HashMap<String, String> numberByLookupKey = new HashMap<>(); // subscriber numbers keyed by contact lookup key
  /**
   * After updateDataSet() the adapter holds this same list object. Each reload fills a new list on
   * its loading thread and puts it here once full, so the list the adapter reads is not changed
   * under it.
   */
  private ArrayList<ContactInfoUtil.ContactEntry> speedDialEntries = new ArrayList<>();
  /**
   * Lookup keys that already have a tile in the current load of loader 0, mapped to display names.
   * The map is cleared at the start of each load and is used to skip duplicates.
   */
  private HashMap<String, String> nameByLookupKey = new HashMap<>();
  /**
   * Contact ids that already have a tile in the current load. Together with nameByLookupKey, it
   * keeps a starred contact that is also called often down to a single tile.
   */
  private ArrayList<Long> contactIds = new ArrayList<>();

  /**
   * Called from onLoadFinished for loader 0 after padding. notifyDataSetChanged rebinds every
   * tile.
   */
  private void updateDataSet() {
    adapter.entries = speedDialEntries;
    adapter.notifyDataSetChanged();
  }

  /**
   * Each call creates a new fragment and replaces whatever instance held before.
   */
  public static Fragment newInstance() {
    instance = new SpeedDialFragment();
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_speed_dial, container, false);
    recyclerView = view.findViewById(R.id.speed_dial);
    infoView = view.findViewById(R.id.infoViewSpeedDial);
    speedDialInfoImage = view.findViewById(R.id.speed_dial_info_image);
    hideInfoButton = view.findViewById(R.id.hide_info);
    // Two columns, so the four-tile minimum set in onLoadFinished fills two rows.
    layoutManager = new GridLayoutManager(getActivity(), 2);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new SpeedDialAdapter();
    recyclerView.setAdapter(adapter);
    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    screenWidth = dm.widthPixels;

    // The subscriber map loader is started before the tile loader. Loader 1 finishing rebinds the
    // tiles, so badges pick up its map.
    getLoaderManager().initLoader(1, null, this);
    // initLoader reuses a live loader with the same id and redelivers its last result instead of
    // starting a new load.
    getLoaderManager().initLoader(0, null, this);

    // The info banner appears only while HomeFragment reports that search is active and recents
    // are not yet loaded.
    if (HomeFragment.isSearchActive && !HomeFragment.isRecentsLoaded) {
      infoView.setVisibility(View.VISIBLE);
      speedDialInfoImage.setVisibility(View.VISIBLE);
    }

    hideInfoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        infoView.setVisibility(View.GONE);
        speedDialInfoImage.setVisibility(View.GONE);
        // This is a static flag shared with HomeFragment, so once hidden, the banner stays hidden
        // for later fragment instances too.
        HomeFragment.isRecentsLoaded = true;
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Destroying both loaders here means the next onCreateView's initLoader calls create new
    // loaders and run fresh loads rather than redelivering old results.
    getLoaderManager().destroyLoader(1);
    getLoaderManager().destroyLoader(0);
    super.onDestroyView();
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
    AsyncCursorLoader loader = null;
    switch (id) {
      case 0:
        loader = new AsyncCursorLoader(getActivity()) {

          @Override
          public Object loadInBackground() {
            // Delegates to loadCursor. The cursor it returns is this load's result.
            return loadCursor();
          }

          @Override
          public Cursor loadCursor() { //loading data initially
            Log.d("SpeedDialFragment", "Data load started");
            ArrayList<ContactEntry> entries = new ArrayList<>();
            // Both collections track duplicates within this one load, so they are emptied first;
            // entries left from an earlier load would wrongly skip contacts.
            nameByLookupKey.clear();
            contactIds.clear();
            Cursor cursorTopContacts = null;

            try {
              try { //add starred contacts
                // Selects contacts whose STARRED column equals "1", with no sort order given, so
                // starred tiles keep the provider's default order.
                cursorTopContacts = getContext().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.STARRED + "=?",
                    new String[]{"1"},
                    null);
              } catch (SQLException e) {
                e.printStackTrace();
              }
              if (cursorTopContacts != null) {
                // getCount() makes the cursor run its query now, on this loading path, rather than
                // on first access later.
                cursorTopContacts.getCount();
                setNotificationUri(cursorTopContacts, ContactsContract.Contacts.CONTENT_URI);

                if (cursorTopContacts.moveToFirst()) {

                  do {

                    String displayName = cursorTopContacts.getString(cursorTopContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    long contactId = cursorTopContacts.getLong(cursorTopContacts.getColumnIndex(ContactsContract.Contacts._ID));

                    String lookup = cursorTopContacts.getString(cursorTopContacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    nameByLookupKey.put(lookup, displayName);
                    contactIds.add(contactId);

                    ContactEntry contactEntry = new ContactEntry(displayName, lookup, contactId);

                    entries.add(contactEntry);

                  } while (cursorTopContacts.moveToNext());
                }
              }
              Cursor cursorLogs = null;

              try {
                // Each row's "number" column from this cursor is resolved to a phone contact
                // below.
                cursorLogs = DataHelper.getInstance(getActivity()).getTopCalledNumbers();
              } catch (SQLException e) {
                e.printStackTrace();
              }
              if (cursorLogs != null) {
                cursorLogs.getCount();
                setNotificationUri(cursorLogs, DataHelper.LOG_URI);

                if (cursorLogs.moveToFirst()) {
                  do {
                    String callLogNumber = cursorLogs.getString(cursorLogs.getColumnIndex("number"));

                    ContactEntry logItem = null;

                    // A continue inside a do-while jumps to the moveToNext() test, so a null or
                    // empty number just moves on to the next log row.
                    if (callLogNumber == null || callLogNumber.equals("")) {
                      continue;
                    }

                    Context context = getActivity();

                    ContentResolver contentResolver = context.getContentResolver();
                    // Every non-digit is stripped before the lookup, so "+1 (555) 010-0000" is
                    // looked up as "15550100000", without its plus sign.
                    Cursor cursor = contentResolver.query(
                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callLogNumber.replaceAll("\\D", ""))),
                            new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                            null,
                            null,
                            null);
                    if (cursor != null) {
                      if (cursor.moveToFirst()) {
                        // When several contacts match the number, each row overwrites logItem, so
                        // only the last match is kept.
                        do {
                          String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                          String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                          long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                          logItem = new ContactEntry(name, lookup, contactId);
                        }
                        while (cursor.moveToNext());
                      }
                      // A new lookup cursor is opened for each logged number, so it is closed
                      // inside the outer loop, once per row.
                      cursor.close();
                    }

                    // A number with no contact match leaves logItem null and adds nothing. A match
                    // is added only when neither its lookup key nor its id already has a tile.
                    if (logItem != null && !nameByLookupKey.containsKey(logItem.lookupKey) && !contactIds.contains(logItem.contactId)) {
                      nameByLookupKey.put(logItem.lookupKey, logItem.displayName);
                      contactIds.add(logItem.contactId);
                      entries.add(logItem);
                    }

                  } while (cursorLogs.moveToNext());
                }
                // The log cursor is closed once fully read. Only the starred cursor is returned as
                // the load's result.
                cursorLogs.close();
              }

            } catch (Exception e) {
              // Rows gathered before an exception are still published below, so a failure in the
              // log pass leaves the starred tiles in place.
              e.printStackTrace();
            }
            // The new list replaces the field only once it is complete. A load that finds nothing
            // publishes an empty list, which onLoadFinished pads to four placeholders.
            speedDialEntries = entries;
            // This is null if the starred query threw or returned no cursor.
            return cursorTopContacts;
          }
        };
        break;
      case 1:
        loader = new AsyncCursorLoader(getActivity()) {

          @Override
          public Object loadInBackground() {
            return loadCursor();
          }

          @Override
          public Cursor loadCursor() {
            // Rebuilt from scratch on each load into a new map, which replaces the one the tiles
            // read once it is full. If one lookup key appears on several rows, the last number
            // read is kept.
            HashMap<String, String> numbers = new HashMap<>();

            Cursor cursor = null;
            try {
              try {
                cursor = DataHelper.getInstance(getActivity()).getSubscriberLookups();
              } catch (SQLException e) {
                e.printStackTrace();
              }

              if (cursor != null) {
                // As in loader 0, the query runs now rather than on first access.
                cursor.getCount();
                setNotificationUri(cursor, DataHelper.SUBSCRIBER_URI);

                // iterate
                if (cursor.moveToFirst()) {
                  do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

                    // HashMap accepts a null key, so a row without a lookup key still adds an
                    // entry, under null.
                    numbers.put(lookupKey, number);
                  } while (cursor.moveToNext());
                }
              }
            } catch (Exception exception) {
              exception.printStackTrace();
            }
            // Published even when the query failed. In that case the map is empty and no tile
            // shows a badge.
            numberByLookupKey = numbers;
            return cursor;
          }
        };

    }
    return loader;
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Only a reset of loader 0 triggers a redraw, and the adapter keeps the list it already holds.
    if (loader.getId() == 0) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    Log.d("SpeedDialFragment", "Data load finished");
    if (loader.getId() == 0) {

      // pad the list with placeholder entries so at least four tiles are shown
      if (speedDialEntries.size() < 4) {
        // Padding appends to speedDialEntries itself. For example, one loaded contact gets three
        // placeholders, making four tiles, while six contacts get none.
        int size = speedDialEntries.size();

        for (int i = size; i < 4; i++) {
          // getItemViewType maps contactId -1 to the add-tile type 20. The empty strings keep
          // displayName and lookupKey non-null.
          ContactEntry contactEntry = new ContactEntry("", "", -1);
          speedDialEntries.add(contactEntry);
        }
      }

      updateDataSet();
    } else if (loader.getId() == 1) {
      // Loader 1 only affects badge visibility, so the tiles are rebound from the same list.
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Renders three kinds of tile, chosen by getItemViewType: type 10 for the empty message, 20 for
   * a placeholder add tile, and the default type for a contact.
   */
  public final class SpeedDialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * updateDataSet replaces this whole list. Before loader 0 first finishes, the empty initial
     * list shows the single empty-message tile.
     */
    ArrayList<ContactEntry> entries = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder viewHolder;

      // Types 10 and 20 share one layout. Only the holder differs, which gives the add tile its
      // picker click and the empty tile its message text.
      if (viewType == 10) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_speed_dial, parent, false);
        viewHolder = new EmptyViewHolder(view);
      } else if (viewType == 20) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_speed_dial, parent, false);
        viewHolder = new AddViewHolder(view);
      } else {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_speeddial, parent, false);
        viewHolder = new ContactViewHolder(view);
      }
      return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
      try {

        if (viewHolder instanceof ContactViewHolder) {
          final ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;

          try {

            // Returns without binding when the holder's current position is past the end of the
            // list.
            if (entries.size() == 0 || entries.size() <= contactViewHolder.getAdapterPosition()) {
              return;
            }

            final ContactEntry contact = entries.get(contactViewHolder.getAdapterPosition());

            // Colours cycle every 11 positions: position 13 gives index 2, the bright pink
            // background. The same index is sent to ContactActivity when the tile is tapped.
            final int colorIndex = contactViewHolder.getAdapterPosition() % 11;

            contactViewHolder.nameView.setText(contact.displayName);

            // The badge shows when loader 1's map contains this tile's lookup key. That map is
            // swapped on each load, so the rebind after loader 1 finishes shows the new badges.
            if ((getFragment().numberByLookupKey != null) && (getFragment().numberByLookupKey.containsKey(contact.lookupKey))) {
              contactViewHolder.subscriberBadge.setVisibility(View.VISIBLE);
            } else {
              contactViewHolder.subscriberBadge.setVisibility(View.GONE);
            }

            // When the contact has a display photo, it is decoded with a 256 by 256 request and
            // shown in place of the initial.
            InputStream inputStream =
                    ContactPhotoLoader.openDisplayPhoto(getFragment().getActivity(), contact.contactId);

            if (inputStream != null) {
              Bitmap bmp = BitmapDecoder.decodeSampledStream(inputStream, 256, 256);
              contactViewHolder.portrait.setImageBitmap(bmp);
              contactViewHolder.portrait.setVisibility(View.VISIBLE);
              contactViewHolder.initial.setVisibility(View.GONE);
            } else {

              // A name starting with "+" uses its second character, so "+44..." shows "4". A name
              // that is only "+" goes to the else branch and shows "+".
              if (contact.displayName.startsWith("+") && contact.displayName.length() > 1) {
                contactViewHolder.initial.setText(String.valueOf(contact.displayName.substring(1).charAt(0)).toUpperCase());
              } else {
                contactViewHolder.initial.setText(String.valueOf(contact.displayName.charAt(0)).toUpperCase());
              }

              contactViewHolder.initial.setVisibility(View.VISIBLE);
              contactViewHolder.portrait.setVisibility(View.GONE);

              // Indices 0 to 9 map to named colours, and index 10 falls through to the final else.
              if (colorIndex == 0) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_default));
              } else if (colorIndex == 1) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_blue));
              } else if (colorIndex == 2) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_bright_pink));
              } else if (colorIndex == 3) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_cyan));
              } else if (colorIndex == 4) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_magenta));
              } else if (colorIndex == 5) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_orange));
              } else if (colorIndex == 6) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.red));
              } else if (colorIndex == 7) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_spring_green));
              } else if (colorIndex == 8) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_violet));
              } else if (colorIndex == 9) {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_yellow));
              } else {
                contactViewHolder.initial.setBackgroundColor(getFragment().getResources().getColor(R.color.background_azure));
              }
            }

            // A new listener is set on each bind. It looks up the entry again at click time from
            // the holder's current position, while colorIndex keeps the value computed at bind.
            contactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                try {

                  if (entries.size() == 0 || entries.size() <= contactViewHolder.getAdapterPosition()) {
                    return;
                  }

                  final ContactEntry entry = entries.get(contactViewHolder.getAdapterPosition());
                  Intent contactIntent = new Intent(getFragment().getActivity(), ContactActivity.class);
                  contactIntent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", entry.lookupKey);
                  contactIntent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", entry.contactId);
                  // The "Random number" extra carries this tile's colour index, a value from 0 to
                  // 10.
                  contactIntent.putExtra("Random number", colorIndex);
                  getFragment().startActivity(contactIntent);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }

        } else if (viewHolder instanceof EmptyViewHolder) {
          EmptyViewHolder emptyViewHolder = (EmptyViewHolder) viewHolder;
          // findViewById returns null when the layout lacks that id, so the text and colours are
          // set only when the view exists.
          if (emptyViewHolder.emptyDescription != null) {
            emptyViewHolder.emptyDescription.setText(getString(R.string.empty_speed_dial_list));
            emptyViewHolder.emptyDescription.setBackgroundColor(getResources().getColor(R.color.empty_speed_dial_bg_color));
            emptyViewHolder.emptyDescription.setTextColor(getResources().getColor(R.color.empty_speed_dial_txt_color));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getItemCount() {
      // The list never stays empty after loader 0 finishes, because padding leaves at least four
      // entries. A count of 1 therefore appears only before the first load.
      if (entries == null) {
        return 0;
      } else if (entries.size() == 0) {
        return 1;
      } else {
        return entries.size();
      }
    }

    @Override
    public int getItemViewType(int position) {
      // This must agree with getItemCount: with an empty list, position 0 is the single empty
      // tile, so entries.get(position) is never reached for it.
      if (entries.size() == 0) {
        return 10;
      } else if (entries.get(position).contactId == -1) {
        return 20;
      } else {
        // The default type is 0, which onCreateViewHolder's else branch turns into a contact tile.
        return super.getItemViewType(position);
      }
    }

    private SpeedDialFragment getFragment() {
      return SpeedDialFragment.this;
    }

    /**
     * startActivityForResult resolves to the enclosing fragment's method, so the picker's result
     * comes back to this fragment's onActivityResult with request code 1001.
     */
    public final class AddViewHolder extends RecyclerView.ViewHolder {
      public AddViewHolder(View itemview) {
        super(itemview);

        itemview.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent chooseContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(chooseContactIntent, 1001);
          }
        });
      }
    }

    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
      public TextView emptyDescription;

      public EmptyViewHolder(View itemView) {
        super(itemView);
        emptyDescription = itemView.findViewById(R.id.empty_description);
      }
    }

    public final class ContactViewHolder extends RecyclerView.ViewHolder {

      /**
       * The views are looked up once per holder and reused on every later bind.
       */
      TextView nameView;
      ImageView portrait;
      TextView initial;
      ImageView subscriberBadge;

      public ContactViewHolder(View itemView) {
        super(itemView);
        initial = itemView.findViewById(R.id.portraitTxt);
        nameView = itemView.findViewById(R.id.nameView);
        portrait = itemView.findViewById(R.id.portrait);
        subscriberBadge = itemView.findViewById(R.id.is_subscriber);
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case 1001:
        if (resultCode == Activity.RESULT_OK) {
          // The picker returns a contact URI, and the contact's _ID is read from the first row of
          // a query on that URI.
          Uri contactData = intent.getData();
          ContentResolver cr = getActivity().getContentResolver();
          Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
          c.moveToFirst();
          String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
          ArrayList<ContentProviderOperation> ops = new ArrayList<>();
          ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                  .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)})
                  .withValue(ContactsContract.Contacts.STARRED, "1").build());
          try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            // The grid is made visible only after the batch succeeds. On failure, the exception is
            // printed and the view is left as it was.
            recyclerView.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (resultCode == Activity.RESULT_CANCELED) {
          Toast.makeText(getActivity(), "No contacts selected.", Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

}
