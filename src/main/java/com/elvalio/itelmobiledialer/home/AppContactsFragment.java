/*
 * Shows the app's contacts in an alphabetical list with letter headers and a side index. Loader 50
 * runs `DataHelper.searchContacts` with the current `query` on a background thread. `setQuery`
 * restarts that loader, and so does `setUserVisibleHint` when it clears the query. When a load
 * finishes, `onLoadFinished` gives the cursor to `PhonebookAdapter`, builds a letter-to-position
 * map for `IndexFragment`, and switches between the list and an empty-state holder. The adapter
 * turns each row into a `ContactRow`, which decides whether that row starts a new letter section;
 * tapping a row opens `ContactDetailsActivity` by lookup key. The back key on this view asks the
 * host activity, which must implement `Controllable`, to switch to the first tab.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.helper.ProfilePhotoLoader;
import com.elvalio.itelmobiledialer.helper.RegistrationStatus;
import com.elvalio.itelmobiledialer.testunit.TestCounters;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ListItemHelper;
import com.elvalio.itelmobiledialer.util.Toaster;

import java.util.HashMap;
import java.util.Map;

public final class AppContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchQueryListener, ContactAddListener
{
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    PhonebookAdapter adapter;
    LinearLayout emptyHolder;
    /**
     * Filled by `onBindViewHolder` and keyed by adapter position: true where the bound row shows a
     * section header. Only rows bound so far have entries.
     */
    SparseBooleanArray sectionStarts = new SparseBooleanArray();
    /**
     * Section letter of each bound row, keyed by adapter position. A row without a header holds "
     * ".
     */
    SparseArray<String> sectionLetters = new SparseArray<>();
    FrameLayout indexHolder;
    IndexFragment indexFragment = null;
    /**
     * Maps each first letter to its first list position. `buildSectionIndex` rebuilds it on every
     * non-empty load, and the same map object is handed to `indexFragment.letterPositions`.
     */
    Map<String, Integer> sectionIndex = new HashMap<>();
    /**
     * Search text that the loader reads when it runs. It starts empty; `setQuery` replaces it and
     * `setUserVisibleHint` clears it.
     */
    String query = "";
    /**
     * When true, `onCreateOptionsMenu` hides the add item; nothing in this class assigns it.
     */
    boolean hideAddMenu = false;
    /**
     * The host activity, cast in `onResume`; the back-key listener uses it to request a tab
     * switch.
     */
    Controllable controllable;

    @Override
    public final void onLoadFinished(Loader loader, final Object result)
    {
        Cursor data = (Cursor) result;
        if (loader.getId() == 50)
        {
            if (data != null)
            {
                Log.i("AppContacts", " data.getCount(): " + data.getCount());
            } else
            {
                Log.i("AppContacts", "data = null");
            }
            if (data != null && data.moveToFirst() && data.getCount() > 0)
            {
                this.showList();

                buildSectionIndex(data);

                if (indexFragment != null)
                {
                    indexHolder.setVisibility(View.VISIBLE);
                    indexFragment.bindRecyclerView(recyclerView);
                    indexFragment.letterPositions = sectionIndex;
                }
            } else
            {
                showEmptyState();
            }

            // The cursor is handed over even when it is null. `notifyDataSetChanged` makes
            // `getItemCount` run again, and that call chooses list or empty state once more from
            // the row count.
            if (adapter != null)
            {
                adapter.cursor = data;
                adapter.notifyDataSetChanged();
            }
            /*************************************************************** \TEST_UNIT ******************************/
            TestCounters.TimerTracker.stop(TimerType.AIRTEL_CONTACT);
            /*************************************************************** /TEST_UNIT ******************************/
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {

    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /*************************************************************** \TEST_UNIT ******************************/
        TestCounters.TimerTracker.start(TimerType.AIRTEL_CONTACT);
        /*************************************************************** /TEST_UNIT ******************************/

        View rootView = inflater.inflate(R.layout.fragment_airtel_talk_contacts, container, false);
        recyclerView = rootView.findViewById(R.id.rv);

        emptyHolder = rootView.findViewById(R.id.llEmptyListHolder);

        TextView emptyDescription = rootView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyIcon = rootView.findViewById(R.id.ivEmptyListIcon);

        emptyDescription.setText(getString(R.string.noAirtelContact));
        emptyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_big_empty_call_log));

        indexHolder = rootView.findViewById(R.id.indexFragmentHolderAirtelTalk);
        indexHolder.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PhonebookAdapter(getActivity());
        recyclerView.setAdapter(adapter);


        indexFragment = new IndexFragment();
        // The index fragment goes into this fragment's child manager under tag
        // "IndexFragmentTagA", replacing the one of an earlier view.
        getChildFragmentManager().beginTransaction().replace(R.id.indexFragmentHolderAirtelTalk, indexFragment, "IndexFragmentTagA").commit();

        getLoaderManager().initLoader(50, null, this);
        return rootView;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (getView() != null)
        {
            controllable = (Controllable) getActivity();
            if (getView() != null)
            {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public final boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Acts only on the release of Back. Returning false leaves the event
                        // unconsumed, so normal back handling still runs after the tab-switch
                        // request.
                        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK))
                        {
                            controllable.handleControlRequest(Controllable.ControlRequestType.SWITCH_TO_FIRST_TAB);
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        AsyncCursorLoader loader = null;
        if (id == 50)
        {
            /******************************************************** TEST_UNIT ******************************/
            TestCounters.recordHit(TestType.APP_CONTACTS_LOADER);
            /******************************************************** END TEST_UNIT ******************************/
            loader = new AsyncCursorLoader(getContext())
            {
                @Override
                public final Object loadInBackground()
                {
                    return loadCursor();
                }

                @Override
                public final Cursor loadCursor()
                {

                    Cursor cursor = DataHelper.getInstance(getContext()).searchContacts(query);

                    if (cursor != null)
                    {
                        // A non-null cursor is passed to `AsyncCursorLoader.registerObserver`
                        // together with `DataHelper.SUBSCRIBER_URI`.
                        registerObserver(cursor, DataHelper.SUBSCRIBER_URI);
                    }

                    return cursor;
                }
            };
        }

        return loader;
    }

    /**
     * Each row's key is its "name", falling back to "processed_number" when the name is null or empty. Every
     * row needs a non-empty key, because substring(0, 1) throws otherwise. The rows are read in
     * cursor order: Ann, Bob, Ben, Cy gives A->0, B->1, C->3. If a letter reappears after a
     * different one, its later position overwrites the earlier one.
     */
    private void buildSectionIndex(Cursor cursor)
    {
        sectionIndex.clear();
        if (cursor.moveToFirst())
        {
            do
            {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (name == null || name.equals(""))
                {
                    name = cursor.getString(cursor.getColumnIndex("processed_number"));
                }
                String cName = name.substring(0, 1).toUpperCase();
                // Row 0 always records its letter at position 0.
                if (cursor.getPosition() == 0)
                {
                    sectionIndex.put(cName, 0);
                } else
                {
                    // Stepping back to read the previous key and then forward again leaves the
                    // cursor on the current row. The do-while's `moveToNext` therefore advances
                    // exactly one row per pass.
                    cursor.moveToPrevious();
                    String prevName = cursor.getString(cursor.getColumnIndex("name"));
                    if (prevName == null || prevName.equals(""))
                    {
                        prevName = cursor.getString(cursor.getColumnIndex("processed_number"));
                    }
                    cursor.moveToNext();
                    // Both keys are compared by their upper-cased first character, so "ann" after
                    // "Bob" counts as a new "A" section.
                    if (!cName.equals(prevName.toUpperCase().substring(0, 1)))
                    {
                        sectionIndex.put(cName, cursor.getPosition());
                    }
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        getLoaderManager().destroyLoader(50);
    }


    /**
     * Called from `onLoadFinished` and from `getItemCount`, so the empty state follows whichever
     * cursor the adapter currently holds.
     */
    private void showEmptyState()
    {
        emptyHolder.setVisibility(View.VISIBLE);
        indexHolder.setVisibility(View.GONE);
    }

    /**
     * Shows the list and also the index holder, whether or not `indexFragment` has received
     * positions yet.
     */
    private void showList()
    {
        emptyHolder.setVisibility(View.GONE);
        indexHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setQuery(String query)
    {
        this.query = query;
        getLoaderManager().restartLoader(50, null, this);
    }


    @Override
    public final void startAddContact()
    {
        Intent mIntent = new Intent(Intent.ACTION_INSERT);
        mIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        getActivity().startActivity(mIntent);
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_contacts, menu);
        MenuItem item = menu.findItem(R.id.menu_add);

        if (hideAddMenu) item.setVisible(false);
        else item.setVisible(true);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_add)
        {
            Intent mIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
            mIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            getActivity().startActivity(mIntent);
            return false;
        }

        return false;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisible() || isVisibleToUser || query.equals("")) return;

        query = "";
        getLoaderManager().restartLoader(50, null, this);
    }

    /**
     * Snapshot of the row under the cursor. The constructor moves back one row to compare letters
     * and then forward again, so the cursor ends where it started. A null cursor leaves every
     * field null.
     */
    final class ContactRow
    {
        String name;
        String number;
        String photoUri;
        String lookupKey;
        /**
         * Holds a letter A-Z or "#" for a section start, and " " otherwise. For names "alice",
         * "Andy", "bob" in that order the rows get "A", " ", "B". A name such as "5551234" or
         * "Émile" that opens a section gets "#".
         */
        String sectionLetter = null;

        ContactRow(Cursor cursor)
        {
            if (cursor != null)
            {
                this.name = cursor.getString(cursor.getColumnIndex("name"));
                this.number = cursor.getString(cursor.getColumnIndex("processed_number"));

                if (name == null || name.equals(""))
                {
                    name = number;
                }

                // A profile photo path found for the number wins over the cursor's `photo_uri`
                // column.
                String fullPhotoPath = ProfilePhotoLoader.getProfilePhotoPath(getActivity(), number);

                if (fullPhotoPath != null)
                {
                    photoUri = fullPhotoPath;
                } else
                {
                    photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                }


                lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

                // The header test compares the first letter with the previous row's, using name or
                // else processed_number. Row 0 always starts a section.
                boolean sectionChanged = false;
                if (cursor.getPosition() == 0)
                {
                    sectionChanged = true;
                } else
                {
                    String cName = cursor.getString(cursor.getColumnIndex("name"));
                    if (cName == null || cName.equals(""))
                    {
                        cName = cursor.getString(cursor.getColumnIndex("processed_number"));
                    }
                    cursor.moveToPrevious();
                    String pName = cursor.getString(cursor.getColumnIndex("name"));
                    if (pName == null || pName.equals(""))
                    {
                        pName = cursor.getString(cursor.getColumnIndex("processed_number"));
                    }

                    cName = cName.toUpperCase().substring(0, 1);
                    pName = pName.toUpperCase().substring(0, 1);

                    if (!cName.equals(pName))
                        sectionChanged = true;


                    cursor.moveToNext();
                }

                if (sectionChanged)
                {
                    String cName = name.substring(0, 1).toUpperCase();
                    char ch = cName.charAt(0);

                    if (ch >= 'A' && ch <= 'Z')
                        sectionLetter = cName;
                    else
                        sectionLetter = "#";
                } else
                {
                    sectionLetter = " ";
                }
            }
        }
    }

    /*AppContacsInnerClass Starts*/
    private final class PhonebookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListItemHelper.ItemActionListener
    {
        Context context;
        /**
         * The only type `getItemViewType` returns, and the only one for which `onCreateViewHolder`
         * inflates a holder.
         */
        private final static int H_TYPE_PHONE_BOOK_ENTRY = 5050;
        /**
         * Set by `onLoadFinished`; it stays null until the first load delivers.
         */
        Cursor cursor = null;

        PhonebookAdapter(Context context)
        {
            this.context = context;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;

            if (viewType == H_TYPE_PHONE_BOOK_ENTRY)
            {
                View view = LayoutInflater.from(context).inflate(R.layout.single_phonebook_entry, parent, false);
                holder = new PhonebookViewHolder(view);
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
        {
            PhonebookViewHolder cellHolder = (PhonebookViewHolder) holder;

            cellHolder.itemView.findViewById(R.id.mainContent).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cursor.moveToPosition(position);
                    String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                    if (lookupKey == null)
                    {
                        Toaster.show("No look up key found");
                    } else
                    {
                        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                        intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
                        startActivity(intent);
                    }
                }
            });

            // When the cursor is null or closed, binding is skipped and the view keeps whatever it
            // showed before. Any exception during binding is printed, which leaves the row partly
            // filled.
            if (cursor != null && !cursor.isClosed())
            {
                try
                {
                    int itemPosition = cellHolder.getAdapterPosition();
                    cursor.moveToPosition(itemPosition);
                    ContactRow contactRow = new ContactRow(cursor);

                    sectionStarts.put(itemPosition, contactRow.sectionLetter != null && !contactRow.sectionLetter.equals(" "));
                    sectionLetters.put(itemPosition, contactRow.sectionLetter);

                    // `sectionLetter` is non-null here because the cursor passed to `ContactRow`
                    // was not null.
                    if (contactRow.sectionLetter.toUpperCase().equals(" "))
                    {
                        cellHolder.headerHolder.setVisibility(View.GONE);
                    } else
                    {
                        cellHolder.headerHolder.setVisibility(View.VISIBLE);
                        cellHolder.sectionLetterView.setText(contactRow.sectionLetter.toUpperCase());
                    }

                    ImageUtil.loadContactImage(getActivity(), contactRow.photoUri, cellHolder.contactImage, contactRow.name);
                    cellHolder.nameView.setText(contactRow.name);

                    cellHolder.circularBorder.setBackgroundResource(R.drawable.circular_border_red);

                    // `INVISIBLE` keeps the status dot's space, so the layout of the row does not
                    // shift between online and offline contacts.
                    if (RegistrationStatus.isRegistrationActive(contactRow.number))
                    {
                        cellHolder.onlineStatusView.setVisibility(View.VISIBLE);
                    } else
                    {
                        cellHolder.onlineStatusView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final int getItemCount()
        {
            int count = 0;
            if (cursor != null && cursor.getCount() != 0)
            {
                showList();
                count = cursor.getCount();
            } else
            {
                showEmptyState();
            }

            return count;
        }

        @Override
        public final int getItemViewType(final int position)
        {
            return H_TYPE_PHONE_BOOK_ENTRY;
        }


        @Override
        public final void deleteContact(final int itemPosition)
        {
            cursor.moveToPosition(itemPosition);
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle("Delete Contact");
            ab.setMessage("Are you sure you want to delete contact information of " + name);
            ab.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    getActivity().getContentResolver().delete(uri, null, null);
                    notifyDataSetChanged();

                    dialog.dismiss();
                }
            });

            ab.setNegativeButton("Never Mind", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            ab.create().show();
        }

        final class PhonebookViewHolder extends RecyclerView.ViewHolder
        {
            RoundedImageView contactImage;
            TextView sectionLetterView;
            TextView nameView;
            RelativeLayout headerHolder;
            ImageView circularBorder;
            CheckBox checkBox;
            View onlineStatusView;

            PhonebookViewHolder(View view)
            {
                super(view);
                contactImage = view.findViewById(R.id.ivPhoneContactImage);
                sectionLetterView = view.findViewById(R.id.tvSectionLetter);
                nameView = view.findViewById(R.id.tvName);
                headerHolder = view.findViewById(R.id.phoneContactHeaderHolder);
                circularBorder = view.findViewById(R.id.ivContactImageCircularBorder);
                checkBox = view.findViewById(R.id.cbMarkIt);
                onlineStatusView = view.findViewById(R.id.onlineStatus);
            }
        }
    }
    /*AppContacsInnerClass Ends*/

}
