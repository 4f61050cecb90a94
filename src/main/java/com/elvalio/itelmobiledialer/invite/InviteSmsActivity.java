/*
 * Lists the device's phone contacts in a searchable list with letter sections, lets the user tick
 * numbers, and after a confirmation dialog sends each chosen number an invite SMS. The SMS is sent
 * as a local broadcast for another component to compose. A CursorLoader with id 0 queries the
 * Contacts provider, filtered by the SearchView's text. onLoadFinished hands the cursor to
 * ContactAdapter and rebuilds the static checkedStates array, whose entries match cursor rows. The
 * row and checkbox click handlers keep that array in step with selectedNumbers. Voice search puts
 * the first recognition result into the SearchView, which reloads the list; when a load returns no
 * rows, confirming sends to the typed digits instead.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.elvalio.itelmobiledialer.helper.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

public class InviteSmsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    String userName;
    private static int MAX_SMS_LENGTH;
    private static short REQUEST_CODE_SPEECH_PLACEHOLDER;
    private static String SMS_DELIVERED_ACTION;
    private static String SMS_SENT_ACTION;
    /**
     * One flag per cursor row, indexed by adapter position. It is static, so it is shared by every
     * instance of this activity, and it is null before the first load and after onLoaderReset.
     */
    private static boolean[] checkedStates;
    Dialog confirmationDialog;
    /**
     * Decides which branch the dialog's OK button takes. It is reset to true each time loader 0 is
     * created and becomes false only when a finished load has zero rows.
     */
    private boolean hasContacts;
    private ActionBar actionBar;
    private RecyclerView.LayoutManager layoutManager;
    private ContactAdapter contactAdapter;
    private SearchView searchView;
    /**
     * Null or empty means no filter. onCreateLoader overwrites it from the SearchView's current
     * text whenever the view exists.
     */
    private String searchQuery;
    private ImageView voiceSearchButton;
    private RecyclerView contactList;
    /**
     * Holds numbers exactly as they appear in the cursor's data1 column. It outlives reloads, so
     * ticks survive a new search. Each tick appends, so the same number can appear twice; the OK
     * handler collapses duplicates after normalizing.
     */
    private ArrayList<String> selectedNumbers;
    private SmsManager smsManager;

    public InviteSmsActivity() {
        // Starts true, so pressing OK before any load has finished takes the selected-numbers
        // branch.
        hasContacts = true;
    }

    /**
     * Only loader 0 exists. Each load makes a fresh checkedStates array, ticked where the row's
     * number is among selectedNumbers.
     */
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 0: {
                this.contactAdapter.swapCursor(cursor);
                checkedStates = new boolean[cursor.getCount()];
                // The loop ends when moveToPosition returns false past the last row; for 3 rows, i
                // runs 0, 1, 2 and stops at 3. The match is exact string equality, so "555 123"
                // and "555123" count as different numbers.
                for (int i = 0; cursor.moveToPosition(i); i++)
                    checkedStates[i] = selectedNumbers.contains(cursor.getString(cursor.getColumnIndex("data1")));
                // An empty result also makes the adapter's getItemCount return 1, so the
                // placeholder row is shown.
                if (cursor.getCount() == 0) {
                    hasContacts = false;
                }
                break;
            }
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_invite_by_sms, menu);
        return true;
    }

    /**
     * Up navigation returns to the parent activity, and the invite menu item opens the same
     * confirmation dialog as onClick; any other item goes to the base class, whose result is
     * returned.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = super.onOptionsItemSelected(menuItem);
                break;
            }
            case android.R.id.home: {
                NavUtils.navigateUpFromSameTask(this);
                break;
            }
            case R.id.action_invite_by_sms: {
                this.showConfirmationDialog();
                break;
            }
        }
        return handled;
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_invite_sms);
        this.actionBar = this.getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle("Invite by SMS");
        this.actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.signup_button_bg_color)));
        this.selectedNumbers = new ArrayList<String>();
        this.contactList = this.findViewById(R.id.contact_list);
        this.layoutManager = new LinearLayoutManager(this);
        this.contactList.setLayoutManager(this.layoutManager);
        this.contactAdapter = new ContactAdapter();
        this.contactList.setAdapter(this.contactAdapter);
        this.searchView = this.findViewById(R.id.searchContacts);
        // Disable and blank out the SearchView's internal close button
        try {
            // This reads a private field of the support SearchView by name. If the field is absent
            // or inaccessible, the exception is logged and setup continues with the close button
            // unchanged.
            final Field declaredField = SearchView.class.getDeclaredField("mCloseButton");
            declaredField.setAccessible(true);
            final ImageView imageView = (ImageView) declaredField.get(this.searchView);
            if (imageView != null) {
                imageView.setEnabled(false);
                imageView.setImageDrawable(this.getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            }
        } catch (NoSuchFieldException ex) {
            Log.e("SearchView", ex.getMessage(), ex);
        } catch (IllegalAccessException ex2) {
            Log.e("SearchView", ex2.getMessage(), ex2);
        }
        // Expands the search field immediately, then removes focus so it starts out open but not
        // focused.
        this.searchView.setIconified(false);
        this.searchView.setQueryHint(this.getString(R.string.search_contacts));
        this.searchView.clearFocus();
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Every text change restarts loader 0. Because onCreateLoader re-reads the query from
            // the SearchView, the value stored here is replaced there anyway.
            public final boolean onQueryTextChange(String searchQuery) {
                Log.d("InviteSmsActivity", "Search Query: " + searchQuery);
                // An empty query reloads the whole list.
                if (TextUtils.isEmpty(searchQuery)) {
                    searchQuery = null;
                }
                InviteSmsActivity.this.searchQuery = searchQuery;
                InviteSmsActivity.this.getSupportLoaderManager().restartLoader(0, null, InviteSmsActivity.this);
                return true;
            }

            // Reloads only for non-empty text, and returns false so the SearchView still runs its
            // default submit handling.
            public final boolean onQueryTextSubmit(String searchQuery) {
                Log.d("InviteSmsActivity", "Search Query: " + searchQuery);
                if (TextUtils.isEmpty(searchQuery)) {
                    searchQuery = null;
                }
                if (searchQuery != null) {
                    InviteSmsActivity.this.searchQuery = searchQuery;
                    InviteSmsActivity.this.getSupportLoaderManager().restartLoader(0, null, InviteSmsActivity.this);
                }
                return false;
            }
        });
        (this.voiceSearchButton = this.findViewById(R.id.searchByVoice)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                try {
                    final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Request code 222 is the one onActivityResult checks for. If no installed
                    // activity handles speech recognition, this call throws and the alert below is
                    // shown instead.
                    InviteSmsActivity.this.startActivityForResult(intent, 222);
                } catch (Exception ex) {
                    final String message = InviteSmsActivity.this.getString(R.string.speech_recognizer_is_not_available);
                    if (InviteSmsActivity.this != null) {
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(InviteSmsActivity.this);
                        alertDialog.setMessage(message);
                        alertDialog.setNeutralButton(android.R.string.ok, null);
                        Log.d("RateFragment", "Showing alert dialog: " + message);
                        alertDialog.create().show();
                    }
                }
            }
        });
        // Creates loader 0 through onCreateLoader, or reconnects to an existing one, and results
        // arrive in onLoadFinished.
        this.getSupportLoaderManager().initLoader(0, null, this);
        this.smsManager = SmsManager.getDefault();
        this.userName = PreferenceStore.getString("username", "");
    }

    /**
     * For the query "ann" the URI is the phone filter URI with "ann" appended; for a null or empty
     * query it is the full phone list. Rows are limited to has_phone_number=1 and sorted by
     * display name with locale collation, which is the order the section headers in
     * getItemViewType rely on. Any id other than 0 yields null.
     */
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            case 0: {
                this.hasContacts = true;
                if (this.searchView != null) {
                    this.searchQuery = this.searchView.getQuery().toString();
                }
                Uri uri;
                if (this.searchQuery != null && !this.searchQuery.equals("")) {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(this.searchQuery));
                } else {
                    uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                }
                cursorLoader = new CursorLoader(this, uri, new String[]{"_id", "contact_id", "lookup", "display_name", "data1"}, "has_phone_number=1", null, "display_name COLLATE LOCALIZED ASC");
                break;
            }
        }
        return cursorLoader;
    }

    public void onLoaderReset(final Loader loader) {
        switch (loader.getId()) {
            case 0: {
                // With a null cursor getItemCount returns 0, so no row reads the checkedStates
                // array that is cleared alongside it.
                this.contactAdapter.swapCursor(null);
                InviteSmsActivity.checkedStates = null;
                break;
            }
        }
    }

    /**
     * Any view wired to this handler opens the same confirmation dialog as the menu action.
     */
    public void onClick(final View view) {
        this.showConfirmationDialog();
    }

    /**
     * SmsManager is not used here. The number and body go out as a LocalBroadcastManager broadcast
     * with the dialer action, a "sendsms" flag extra, a one-element "to1" array and a "compose"
     * body, so only receivers registered in this process get it, and no result comes back.
     */
    private void sendSms(final String number, final String body) {
        final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", new String[]{number});
        intent.putExtra("compose", body);
        LocalBroadcastManager.getInstance(InviteSmsActivity.this).sendBroadcast(intent);
    }

    /**
     * Window.FEATURE_NO_TITLE must be requested before setContentView. The
     * dialog is not cancelable, so only OK or Cancel closes it.
     */
    private void showConfirmationDialog() {
        this.confirmationDialog = new Dialog(this);
        this.confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.confirmationDialog.setContentView(R.layout.layout_confirmation_dialog);
        this.confirmationDialog.show();
        this.confirmationDialog.setCancelable(false);
        ((TextView) this.confirmationDialog.findViewById(R.id.confirmation_message)).setText(R.string.message_sms_charge_alert);
        this.confirmationDialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                if (hasContacts) {
                    final HashSet<String> numbers = new HashSet<String>();
                    // Normalize selected numbers to international form without prefix
                    for (String number : selectedNumbers) {
                        // Strips every non-digit, including "+". Examples: "0044 12 34" becomes
                        // "00441234" and then "441234"; "011 44 1234" becomes "011441234" and then
                        // "441234"; "(0) 123-456" becomes "0123456", whose leading 0 is replaced
                        // by the country code. The order of checks matters, because "00" and "011"
                        // also start with "0".
                        number = number.replaceAll("\\D", "");
                        Log.i("MobileDialer", "Number to call: " + number);
                        if (number.startsWith("00")) {
                            Log.i("MobileDialer", "Number to call starts with: 00");
                            number = number.substring(2);
                        } else if (number.startsWith("011")) {
                            Log.i("MobileDialer", "Number to call starts with: 011");
                            number = number.substring(3);
                        } else if (number.startsWith("0")) {
                            // The country code comes from the MobileDialer preference
                            // user_country_code. PhoneNumberFormatter.countryCodeOf(userName) is
                            // used only when that preference is not stored.
                            Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("user_country_code", PhoneNumberFormatter.countryCodeOf(userName)));
                            // The preference is read a second time here, with the same default as
                            // in the log line above.
                            number = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("user_country_code", PhoneNumberFormatter.countryCodeOf(userName)) + number.substring(1);
                        }
                        // A HashSet, so two selections that normalize to the same digits get one
                        // SMS.
                        numbers.add(number);
                    }
                    // Empty only when nothing is ticked, because every normalized number is added.
                    if (numbers.isEmpty()) {
                        Toast.makeText(InviteSmsActivity.this, R.string.no_conctact_selected, Toast.LENGTH_SHORT).show();
                    } else {
                        for (final String number : numbers) {
                            sendSms(number, getString(R.string.sms_body));
                            // One Answers event is logged for each distinct number, right after
                            // its broadcast.
                            Answers.getInstance().logInvite(new InviteEvent().putMethod("SMS").putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
                        }
                        Toast.makeText(InviteSmsActivity.this, InviteSmsActivity.this.getString(R.string.invitation_sent_via_sms), Toast.LENGTH_SHORT).show();
                        // Navigates up first; the dismiss and finish below still run afterwards.
                        NavUtils.navigateUpFromSameTask(InviteSmsActivity.this);
                    }
                } else {
                    final String typed = searchView.getQuery().toString();
                    // Used when the last load found no contacts: the typed text must be digits
                    // only and at least five long. "12345" is sent, while "1234" or "+12345" gets
                    // the invalid-number toast.
                    if (typed.matches("[0-9]+") && typed.length() > 4) {
                        sendSms(typed.replaceAll("\\D", ""), InviteSmsActivity.this.getResources().getString(R.string.sms_body));
                    } else {
                        Toast.makeText(InviteSmsActivity.this, InviteSmsActivity.this.getResources().getString(R.string.enter_valid_number), Toast.LENGTH_SHORT).show();
                    }
                }
                // Both branches reach this point, so even after the no-selection or invalid-number
                // toast the dialog closes and the activity finishes.
                confirmationDialog.dismiss();
                finish();
            }
        });
        this.confirmationDialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // Cancel only closes the dialog, keeping the current ticks and search.
                InviteSmsActivity.this.confirmationDialog.dismiss();
            }
        });
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The first recognition result becomes the query with submit set, which
        // triggers onQueryTextSubmit and reloads the list.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            final ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchView.setQuery(matches.get(0), true);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    static {
        // Assigned once when the class is loaded.
        InviteSmsActivity.MAX_SMS_LENGTH = 160;
        InviteSmsActivity.REQUEST_CODE_SPEECH_PLACEHOLDER = 8901;
        InviteSmsActivity.SMS_SENT_ACTION = "sms_sent";
        InviteSmsActivity.SMS_DELIVERED_ACTION = "sms_delivered";
    }

    /**
     * Maps adapter positions one-to-one onto cursor rows. There are three view types: 10 is the
     * empty placeholder, 20 is a contact row with a letter heading, and every other value is a
     * plain contact row.
     */
    public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Cursor cursor;

        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == 10) {
                viewHolder = new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false));
            } else if (viewType == 20) {
                viewHolder = new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_item_invite, parent, false));
            } else {
                viewHolder = new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite, parent, false));
            }
            return viewHolder;
        }

        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // SectionHeaderViewHolder is checked before ContactViewHolder because it is a subclass
            // of it and would otherwise match the contact branch.
            if (viewHolder instanceof SectionHeaderViewHolder) {
                ((SectionHeaderViewHolder) viewHolder).bind();
            } else if (viewHolder instanceof ContactViewHolder) {
                ((ContactViewHolder) viewHolder).bind();
            } else if (viewHolder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) viewHolder).emptyDescription.setText(InviteSmsActivity.this.getString(R.string.empty_contact_list));
            }
        }

        public final int getItemCount() {
            int n;
            // A null cursor shows nothing; an empty cursor shows a single placeholder row;
            // otherwise there is one row per contact.
            if (this.cursor == null) {
                n = 0;
            } else if (this.cursor.getCount() == 0) {
                n = 1;
            } else {
                n = this.cursor.getCount();
            }
            return n;
        }

        // A row starts a new section when its first letter differs from the previous row's
        @Override
        public final int getItemViewType(final int position) {
            // Example: for the names "alice", "Adam", "Bob", row 0 gets a heading because there is
            // no previous row, row 1 stays plain because "A" matches the upper-cased "a", and row
            // 2 gets a heading. This moves the shared cursor, so every bind repositions it before
            // reading.
            int itemViewType;
            if (this.cursor.getCount() == 0) {
                itemViewType = 10;
            } else {
                this.cursor.moveToPosition(position);
                final int columnIndex = this.cursor.getColumnIndex("display_name");
                final String name = this.cursor.getString(columnIndex);
                // From row 0 this puts the cursor before the first row, which the check below
                // detects.
                this.cursor.moveToPrevious();
                String previousName;
                if (this.cursor.isBeforeFirst()) {
                    previousName = null;
                } else {
                    previousName = this.cursor.getString(columnIndex);
                }
                if (previousName != null && String.valueOf(name.charAt(0)).toUpperCase().contains(String.valueOf(previousName.charAt(0)).toUpperCase())) {
                    itemViewType = super.getItemViewType(position);
                } else {
                    itemViewType = 20;
                }
            }
            return itemViewType;
        }

        public final void swapCursor(final Cursor cursor) {
            // Replaces the cursor and redraws every row.
            this.cursor = cursor;
            this.notifyDataSetChanged();
        }

        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyDescription;

            public EmptyViewHolder(final View view) {
                super(view);
                this.emptyDescription = view.findViewById(R.id.empty_description);
            }
        }

        /**
         * Header rows are full contact rows with a letter title added on top.
         */
        public final class SectionHeaderViewHolder extends ContactViewHolder {
            private TextView sectionTitle;

            public SectionHeaderViewHolder(final View view) {
                super(view);
                this.sectionTitle = view.findViewById(R.id.sectionTitle);
            }

            @Override
            public final void bind() {
                super.bind();
                // Moved again because the parent's bind and getItemViewType leave the shared
                // cursor elsewhere.
                ContactAdapter.this.cursor.moveToPosition(this.getPosition());
                final int columnIndex = ContactAdapter.this.cursor.getColumnIndex("display_name");
                this.sectionTitle.setText(String.valueOf(ContactAdapter.this.cursor.getString(columnIndex).charAt(0)).toUpperCase());
            }
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            private TextView portraitText;
            private TextView nameText;
            private TextView numberText;
            private RoundedImageView portraitImage;
            private String phoneNumber;
            private CheckBox checkBox;

            public ContactViewHolder(final View view) {
                super(view);
                this.portraitText = view.findViewById(R.id.portraitTxt);
                this.nameText = view.findViewById(R.id.name);
                this.numberText = view.findViewById(R.id.number);
                this.portraitImage = view.findViewById(R.id.portrait);
                this.checkBox = view.findViewById(R.id.checkbox_contatct);
                view.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(final View view) {
                        // Flips the flag for this position, shows it on the checkbox, then adds or
                        // removes this row's number, so the array and the list change together.
                        final boolean[] states = InviteSmsActivity.checkedStates;
                        final int position = ContactViewHolder.this.getPosition();
                        states[position] = !states[position];
                        ContactViewHolder.this.checkBox.setChecked(InviteSmsActivity.checkedStates[ContactViewHolder.this.getPosition()]);
                        if (ContactViewHolder.this.checkBox.isChecked()) {
                            InviteSmsActivity.this.selectedNumbers.add(ContactViewHolder.this.phoneNumber);
                        } else {
                            InviteSmsActivity.this.selectedNumbers.remove(ContactViewHolder.this.phoneNumber);
                        }
                    }
                });
            }

            public void bind() {
                if (ContactAdapter.this.cursor != null) {
                    // Picks one of ten colors by position: position 23 gives 3 (cyan).
                    // RecyclerView's NO_POSITION is -1, and -1 % 10 is -1 in Java, which falls to
                    // the azure branch.
                    final int n = this.getAdapterPosition() % 10;
                    ContactAdapter.this.cursor.moveToPosition(this.getPosition());
                    final int columnIndex = ContactAdapter.this.cursor.getColumnIndex("display_name");
                    final String name = ContactAdapter.this.cursor.getString(columnIndex);
                    this.nameText.setText(name);
                    // The tick comes from checkedStates rather than the recycled view, so reused
                    // rows show the right state.
                    this.checkBox.setChecked(InviteSmsActivity.checkedStates[this.getPosition()]);
                    final int numberColumn = ContactAdapter.this.cursor.getColumnIndex("data1");
                    this.numberText.setText(ContactAdapter.this.cursor.getString(numberColumn));
                    // Kept raw so the click handlers add and remove the same string that
                    // onLoadFinished matches against.
                    this.phoneNumber = ContactAdapter.this.cursor.getString(ContactAdapter.this.cursor.getColumnIndex("data1"));
                    final int contactIdColumn = ContactAdapter.this.cursor.getColumnIndex("contact_id");
                    // The stream is decoded into the portrait and then closed; a failure to close
                    // is only printed.
                    final InputStream photo = ContactPhotoLoader.openContactPhoto(InviteSmsActivity.this, ContactAdapter.this.cursor.getLong(contactIdColumn));
                    if (photo != null) {
                        this.portraitImage.setImageBitmap(BitmapFactory.decodeStream(photo));
                        try {
                            photo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.portraitImage.setVisibility(View.VISIBLE);
                        this.portraitText.setVisibility(View.GONE);
                    } else {
                        // No photo: show the initial on a colored circle chosen by position
                        this.portraitText.setText(String.valueOf(name.charAt(0)).toUpperCase());
                        this.portraitText.setVisibility(View.VISIBLE);
                        this.portraitImage.setVisibility(View.GONE);
                        if (n == 0) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle));
                        } else if (n == 1) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_blue));
                        } else if (n == 2) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_brightpink));
                        } else if (n == 3) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_cyan));
                        } else if (n == 4) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_megenta));
                        } else if (n == 5) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_orange));
                        } else if (n == 6) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_red));
                        } else if (n == 7) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_springgreen));
                        } else if (n == 8) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_violet));
                        } else if (n == 9) {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_yellow));
                        } else {
                            this.portraitText.setBackgroundDrawable(InviteSmsActivity.this.getResources().getDrawable(R.drawable.background_portrait_circle_azure));
                        }
                    }
                    // Set again on every bind, replacing the previous listener. By the time it
                    // runs the checkbox has already toggled itself, so isChecked decides whether
                    // to add or remove, and the stored flag is then flipped to match.
                    this.checkBox.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(final View view) {
                            if (ContactViewHolder.this.checkBox.isChecked()) {
                                InviteSmsActivity.this.selectedNumbers.add(ContactViewHolder.this.phoneNumber);
                            } else {
                                InviteSmsActivity.this.selectedNumbers.remove(ContactViewHolder.this.phoneNumber);
                            }
                            checkedStates[ContactViewHolder.this.getPosition()] = !checkedStates[ContactViewHolder.this.getPosition()];
                        }
                    });
                }
            }
        }
    }
}
