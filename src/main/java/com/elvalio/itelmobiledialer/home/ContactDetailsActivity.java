/*
 * Shows one device contact, found by the lookup key in the launching intent, with its phone
 * numbers and with buttons for in-app call, message and video call, cellular call and SMS, or an
 * invite. Each onResume posts a runnable that re-queries the contact, rebuilds the deduplicated
 * number list and picks out the numbers DataHelper reports as subscribed. It then loads the photo
 * and the online dot, closes the cursor and decides which buttons show. The click handler and the
 * menu read the lists and the starred flag that this runnable leaves in fields. The menu toggles
 * the favourite flag, opens the system editor, shares or deletes the contact, and returning from
 * the editor delays the next reload.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.helper.ProfilePhotoLoader;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallLauncher;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.util.Toaster;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener for all six action labels, so onClick dispatches by view
 * id.
 */
public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {
    ImageView contactImage;
    ImageView backgroundImage;
    TextView contactName;
    Toolbar toolbar;
    /**
     * Contact row from the lookup query; it is opened in the resume runnable, read again by
     * loadPhoto, and closed once both are done with it.
     */
    Cursor contactCursor;
    /**
     * Mirror of the provider's STARRED column; it is set on each load and flipped locally by the
     * favourite menu item without a re-query.
     */
    boolean starred;
    /**
     * Lookup key from the KEY_LOOKUP_KEY extra; used for the query, the favourite update, the edit
     * URI and the delete.
     */
    String lookupKey;
    ListView phoneNumberList;
    /**
     * Every number of the contact after duplicates are removed; the adapter, row taps and dialog
     * indexes all share this order.
     */
    ArrayList<PhoneNumber> allPhoneNumbers = null;
    /**
     * Subset of allPhoneNumbers that DataHelper reports as subscribed; null until a load that
     * finds the contact assigns it in either branch.
     */
    ArrayList<PhoneNumber> airtelTalkNumbers = null;
    /**
     * Created during activity construction, so it posts the reload to the main thread's loop.
     */
    Handler handler = new Handler();
    /**
     * True only when at least one number is subscribed, the is_singtel_user preference is false
     * and the brand is one of the two checked; it decides which action labels show.
     */
    boolean canCall = false;
    View onlineStatus;
    /**
     * Set when the editor is launched so that the next onResume waits before reloading; onResume
     * clears it again.
     */
    boolean editPending = false;
    /**
     * Calling code used to format numbers for app actions, photo lookups and subscription checks;
     * it is read once in onCreate.
     */
    int countryCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details_simple_layout);

        backgroundImage = findViewById(R.id.ivContactDetailsBackgroundImage);
        contactImage = findViewById(R.id.ivContactDetailsImage);
        contactName = findViewById(R.id.tvContactDetailsContactName);
        phoneNumberList = findViewById(R.id.lvContactDetailsPhoneNumbers);
        onlineStatus = findViewById(R.id.onlineStatus);

        // The tint colour is resolved once and captured by the layout listener below.
        final int color = ContextCompat.getColor(this, R.color.appWhite);
        try {
            final String overflowDesc = getString(R.string.abc_action_menu_overflow_description);
            final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            // The overflow button is found through the standard overflow content description
            // rather than an id; the listener fires on every layout pass of the window and tints
            // the first match, doing nothing until that button exists.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    final ArrayList<View> outViews = new ArrayList<View>();
                    decor.findViewsWithText(outViews, overflowDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty()) {
                        return;
                    }
                    // Requires the first view matching the description to be an
                    // AppCompatImageView.
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setColorFilter(color);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read before any load is posted, since every formatting and subscription call below uses
        // it.
        countryCode = CountryCodeProvider.getCallingCode();
        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes
            // the activity.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Even with no pending edit the reload goes through the handler, so it runs after onResume
        // returns rather than inline.
        long delayMillis = 0;

        if (editPending) {
            // Returning from the system editor waits 700 ms before re-querying; the flag is
            // cleared so that only this one resume is delayed.
            delayMillis = 700;
            editPending = false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-queried on every resume so that edits, deletions and star changes made
                // elsewhere show up; all columns are requested because several are read here and
                // in loadPhoto.
                contactCursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                        null, null, null, null);

                // The local broadcast goes out on every reload before the result is checked, so it
                // is sent even when the activity is about to finish.
                Intent contactInfoChanged = new Intent("com.elvalio.itelmobiledialer.messageintent");
                contactInfoChanged.putExtra("TOP_BAR_INFO_CHANGED", true);
                LocalBroadcastManager.getInstance(ContactDetailsActivity.this).sendBroadcast(contactInfoChanged);

                // No row means the lookup key no longer resolves, so the screen closes instead of
                // showing stale data; the cursor is closed here because the normal close further
                // down is skipped.
                if (contactCursor == null || !contactCursor.moveToFirst() || contactCursor.getCount() == 0) {
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                    finish();
                    return;
                }

                String displayName = null, hasPhoneNumber = null;
                if (contactCursor.moveToFirst()) {
                    displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts
                            .DISPLAY_NAME));
                    hasPhoneNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts
                            .HAS_PHONE_NUMBER));

                    // Only a stored value of 1 counts as starred.
                    starred = (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts
                            .STARRED)) == 1);
                }
                if (displayName != null) {
                    contactName.setText(displayName);
                } else {
                    contactName.setText("");
                }

                // HAS_PHONE_NUMBER is compared as the string "1"; any other value, or null, takes
                // the empty-lists branch.
                if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
                    String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    ArrayList<PhoneNumber> pList = new ArrayList<>();
                    // Phone rows are fetched by the contact's _ID, and each row becomes one
                    // PhoneNumber holding the raw NUMBER text and the TYPE code.
                    Cursor pCur = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur != null && pCur.moveToFirst() && pCur.getCount() > 0) {
                        do {
                            String phone = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = pCur.getInt(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.TYPE));
                            pList.add(new PhoneNumber(phone, type));
                        } while (pCur.moveToNext());
                    }
                    if (pCur != null) {
                        pCur.close();
                    }
                    allPhoneNumbers = pList;

                    // Duplicates are dropped through contains, which uses PhoneNumber's equals,
                    // and the first occurrence keeps its place; rows A, B, A become A, B.
                    ArrayList<PhoneNumber> allNumberWithoutDuplicates = new ArrayList<>();
                    for (PhoneNumber phoneNumber : allPhoneNumbers) {
                        Toaster.log(phoneNumber.toString());
                        if (!allNumberWithoutDuplicates.contains(phoneNumber)) {
                            allNumberWithoutDuplicates.add(phoneNumber);
                        }
                    }
                    // The same list object is refilled rather than replaced, so allPhoneNumbers
                    // keeps pointing to the list it was given a few lines up.
                    allPhoneNumbers.clear();
                    allPhoneNumbers.addAll(allNumberWithoutDuplicates);

                    if (allPhoneNumbers != null && allPhoneNumbers.size() > 0) {
                        // The adapter and this click listener share allPhoneNumbers, so a tapped
                        // row's position maps straight to its number.
                        PhoneNumberAdapter pAdapter = new PhoneNumberAdapter(ContactDetailsActivity.this,
                                allPhoneNumbers);
                        phoneNumberList.setAdapter(pAdapter);
                        phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                PhoneNumber pn = allPhoneNumbers.get(position);
                                // A row tap dials the raw stored text with true as the last
                                // argument, as the cellular actions do, while the app actions pass
                                // false.
                                CallLauncher.placeCall(ContactDetailsActivity.this, pn.number, true);
                            }
                        });
                    }

                    // Order matters: filterAirtelTalkNumbers fills airtelTalkNumbers, which
                    // loadPhoto and updateOnlineStatus both iterate, and loadPhoto reads
                    // contactCursor, so all three must run before the close below.
                    filterAirtelTalkNumbers();
                    loadPhoto();
                    updateOnlineStatus();
                } else {
                    // a contact with no number has none to list or to act on
                    allPhoneNumbers = new ArrayList<>();
                    airtelTalkNumbers = new ArrayList<>();
                }

                // Closed only after loadPhoto has read the photo and name columns from it.
                contactCursor.close();
                // Example: two numbers with one subscribed, the preference unset and a checked
                // brand give true; with no subscribed number the result is false whatever the
                // brand.
                canCall = airtelTalkNumbers.size() > 0
                        && !PreferenceStore.getBoolean("is_singtel_user", false)
                        && (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK
                                || BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL);
                TextView call = findViewById(R.id.tvCall);
                TextView message = findViewById(R.id.tvMessage);
                TextView videoCall = findViewById(R.id.tvVideoCall);
                TextView cellularCall = findViewById(R.id.tvCellularCall);
                TextView cellularMessage = findViewById(R.id.tvCellularMessage);

                TextView inviteToApp = findViewById(R.id.tvInviteToApp);
                call.setOnClickListener(ContactDetailsActivity.this);
                message.setOnClickListener(ContactDetailsActivity.this);
                videoCall.setOnClickListener(ContactDetailsActivity.this);
                cellularCall.setOnClickListener(ContactDetailsActivity.this);
                cellularMessage.setOnClickListener(ContactDetailsActivity.this);
                inviteToApp.setOnClickListener(ContactDetailsActivity.this);

                // App actions and the invite exclude each other: the invite shows only when in-app
                // calling is unavailable.
                if (canCall) {
                    call.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                    videoCall.setVisibility(View.VISIBLE);
                    inviteToApp.setVisibility(View.GONE);
                } else {
                    call.setVisibility(View.GONE);
                    message.setVisibility(View.GONE);
                    videoCall.setVisibility(View.GONE);
                    inviteToApp.setVisibility(View.VISIBLE);
                }

                // A contact without numbers also hides the invite shown just above, and canCall is
                // already false, so no action label remains.
                if (allPhoneNumbers.size() == 0) {
                    cellularCall.setVisibility(View.GONE);
                    cellularMessage.setVisibility(View.GONE);
                    inviteToApp.setVisibility(View.GONE);
                } else {
                    cellularCall.setVisibility(View.VISIBLE);
                    cellularMessage.setVisibility(View.VISIBLE);
                }
            }
        }, delayMillis);
    }

    /**
     * Shows the contact photo in the main image and a low-quality copy behind it, falling back to
     * name-based placeholders when there is no photo.
     */
    private void loadPhoto() {
        String path = null;
        String contactName = null;

        // Reads the still-open contactCursor; the local contactName here shadows the TextView
        // field of the same name.
        if (contactCursor.moveToFirst()) {
            path = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts
                    .DISPLAY_NAME));
        }

        // A profile photo found for a subscribed number takes precedence over the device contact
        // photo; the first number that yields a path wins and the loop stops there.
        for (PhoneNumber phoneNumber : airtelTalkNumbers) {
            String number = phoneNumber.number;
            // The profile photo lookup uses the number formatted with the calling code, not the
            // raw text shown in the list.
            String formattedNumber = PhoneNumberFormatter.formatNumber(number, countryCode);
            String tpath = ProfilePhotoLoader.getProfilePhotoPath(this, formattedNumber);
            if (tpath != null) {
                path = tpath;
                break;
            }
        }

        if (path == null) {
            // Placeholders are sized 256 for the main image and 512 for the background.
            ImageUtil.placeholders.setPlaceholder(contactName, contactImage, 256);
        } else {
            ImageUtil.loadImage(this, path, contactImage, contactName);
        }

        // background: same photo at low quality, cached by the file's modification time
        ImageView target = backgroundImage;
        ImageUtil.Quality quality = ImageUtil.Quality.LOW;
        // An empty path is treated like a missing one and gets the larger placeholder.
        if (path != null && !path.equals("")) {
            File file = new File(path);
            // The target view and the name are handed to QualityTarget through weak references.
            WeakReference<ImageView> targetRef = new WeakReference<>(target);
            WeakReference<String> nameRef = new WeakReference<>(contactName);
            com.bumptech.glide.Glide.with((Activity) this).load(path).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(file.lastModified())))
                    .into(new ImageUtil.QualityTarget(quality, targetRef, nameRef));
        } else {
            ImageUtil.placeholders.setPlaceholder(contactName, target, 512);
        }
    }

    /**
     * Shows the online dot when any subscribed number has a presence entry in
     * SIPProvider.presenceStatus that is not 4, checking numbers in order and stopping at the
     * first match.
     */
    private void updateOnlineStatus() {
        if (airtelTalkNumbers.size() > 0) {
            for (PhoneNumber pn : airtelTalkNumbers) {
                // Presence is keyed by the formatted number, so the raw list text is formatted
                // with the current calling code first.
                String formattedNumber = PhoneNumberFormatter.formatNumber(pn.number, CountryCodeProvider
                        .getCallingCode());
                // any known status other than 4 counts as online
                if (SIPProvider.presenceStatus.containsKey(formattedNumber)
                        && SIPProvider.presenceStatus.get(formattedNumber).intValue() != 4) {
                    onlineStatus.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // A non-matching number hides the dot, but a later matching number still shows
                    // it and returns, so the dot ends visible if any number matches.
                    onlineStatus.setVisibility(View.GONE);
                }
            }
        } else {
            // With no subscribed numbers the dot is always hidden.
            onlineStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds airtelTalkNumbers from scratch on each call in allPhoneNumbers order, so numbers no
     * longer reported as subscribed drop out; each check passes the raw number and the calling
     * code to DataHelper.
     */
    private void filterAirtelTalkNumbers() {
        DataHelper dataHelper = DataHelper.getInstance(this);
        airtelTalkNumbers = new ArrayList<>();
        if (allPhoneNumbers.size() > 0) {
            for (PhoneNumber phoneNumber : allPhoneNumbers) {
                if (dataHelper.isNumberSubscribed(phoneNumber.number, countryCode)) {
                    airtelTalkNumbers.add(phoneNumber);
                }
            }
        }
    }

    /**
     * Renders allPhoneNumbers rows with the number, its type and a badge for subscribed numbers;
     * the layout id passed to super is 0 because getView inflates its own row layout.
     */
    final class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {
        LayoutInflater inflater;
        Context context;

        PhoneNumberAdapter(Context context, List<PhoneNumber> objects) {
            super(context, 0, objects);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            // Only delegates, so the count is the size of the list passed to the constructor.
            return super.getCount();
        }

        @Override
        public final View getView(final int position, View view, ViewGroup parent) {
            ViewHolder vh;
            // Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs only
            // for newly inflated rows.
            if (view == null) {
                view = inflater.inflate(R.layout.phone_number_layout, parent, false);
                vh = new ViewHolder();
                vh.phoneNumberText = view.findViewById(R.id.tvPhoneNo);
                vh.typeText = view.findViewById(R.id.tvPhoneNoType);
                vh.airtelTalkBadge = view.findViewById(R.id.tvOnAirtelTalk);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            vh.phoneNumberText.setText(getItem(position).number);
            vh.typeText.setText(getItem(position).type.toString());
            // The badge reads the activity's airtelTalkNumbers, which filterAirtelTalkNumbers
            // fills in the same runnable right after setAdapter, so it is set before rows are
            // drawn; INVISIBLE keeps the badge's space in the row, unlike GONE.
            if (airtelTalkNumbers.contains(getItem(position))) {
                vh.airtelTalkBadge.setVisibility(View.VISIBLE);
            } else {
                vh.airtelTalkBadge.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        final class ViewHolder {
            TextView phoneNumberText;
            TextView typeText;
            TextView airtelTalkBadge;
        }
    }

    @Override
    public void onClick(View v) {
        // Each action uses the only number directly when there is exactly one; otherwise a dialog
        // lists the numbers in list order, and the tapped index selects from that same list.
        switch (v.getId()) {
            case R.id.tvCall:
                // This label is visible only when canCall holds, which needs at least one
                // subscribed number, so the dialog branch here always has two or more entries.
                if (airtelTalkNumbers.size() == 1) {
                    // App actions send the number formatted with the calling code, while the
                    // dialog shows the raw stored text.
                    CallLauncher.placeCall(this, PhoneNumberFormatter.formatNumber(airtelTalkNumbers.get(0).number,
                            countryCode), false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[airtelTalkNumbers.size()];
                    for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                        phoneNumbers[i] = airtelTalkNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            CallLauncher.placeCall(ContactDetailsActivity.this,
                                    PhoneNumberFormatter.formatNumber(airtelTalkNumbers.get(i).number, countryCode), false);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.tvMessage:
                // Same single-number or picker pattern as the call action, starting an in-app
                // message to the formatted number.
                if (airtelTalkNumbers.size() == 1) {
                    IntentUtil.startIms(this, PhoneNumberFormatter.formatNumber(airtelTalkNumbers.get(0).number,
                            countryCode));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[airtelTalkNumbers.size()];
                    for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                        phoneNumbers[i] = airtelTalkNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            IntentUtil.startIms(ContactDetailsActivity.this,
                                    PhoneNumberFormatter.formatNumber(
                                            airtelTalkNumbers.get(i).number, countryCode));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.tvVideoCall:
                // Same pattern again for video calls, also with the formatted number.
                if (airtelTalkNumbers.size() == 1) {
                    IntentUtil.startVideoCall(this, PhoneNumberFormatter.formatNumber(airtelTalkNumbers.get(0).number,
                            countryCode));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[airtelTalkNumbers.size()];
                    for (int i = 0; i < airtelTalkNumbers.size(); i++) {
                        phoneNumbers[i] = airtelTalkNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            IntentUtil.startVideoCall(ContactDetailsActivity.this,
                                    PhoneNumberFormatter.formatNumber(airtelTalkNumbers.get(i).number,
                                            countryCode));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.tvCellularCall:
                if (allPhoneNumbers.size() == 1) {
                    // Cellular actions strip every non-digit, so (555) 123-4567 becomes
                    // 5551234567, and a leading plus sign is dropped as well.
                    CallLauncher.placeCall(this, allPhoneNumbers.get(0).number.replaceAll("\\D", ""), true);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[allPhoneNumbers.size()];
                    for (int i = 0; i < allPhoneNumbers.size(); i++) {
                        phoneNumbers[i] = allPhoneNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            CallLauncher.placeCall(ContactDetailsActivity.this,
                                    allPhoneNumbers.get(i).number.replaceAll("\\D", ""), true);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.tvCellularMessage:
                if (allPhoneNumbers.size() == 1) {
                    // SMS uses the same digits-only form as the cellular call.
                    IntentUtil.startSms(this, allPhoneNumbers.get(0).number.replaceAll("\\D", ""));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[allPhoneNumbers.size()];
                    for (int i = 0; i < allPhoneNumbers.size(); i++) {
                        phoneNumbers[i] = allPhoneNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            IntentUtil.startSms(ContactDetailsActivity.this,
                                    allPhoneNumbers.get(i).number.replaceAll("\\D", ""));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case R.id.tvInviteToApp:
                // Reachable only while the invite label shows, which needs canCall false and at
                // least one number.
                if (allPhoneNumbers.size() == 1) {
                    // The invite goes to the formatted number with the invitationText string, and
                    // the toast follows the send call.
                    IntentUtil.BroadcastSender.sendSmsCompose(PhoneNumberFormatter.formatNumber(
                            allPhoneNumbers.get(0).number, countryCode), getString(R.string.invitationText));
                    Toaster.show("Invitation send");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Phone No");
                    CharSequence[] phoneNumbers = new CharSequence[allPhoneNumbers.size()];
                    for (int i = 0; i < allPhoneNumbers.size(); i++) {
                        phoneNumbers[i] = allPhoneNumbers.get(i).number;
                    }
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            IntentUtil.BroadcastSender.sendSmsCompose(PhoneNumberFormatter.formatNumber(
                                    allPhoneNumbers.get(i).number, countryCode), getString(R.string
                                    .invitationText));
                            Toaster.show("Invitation send");
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_detials, menu);
        // Relies on the favourite item being the first item of menu_contact_detials; its icon
        // reflects starred as last loaded.
        if (starred) {
            menu.getItem(0).setIcon(R.drawable.ic_menu_favourit_down);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_menu_favourit_up);
        }
        // For brands other than the two checked, the favourite and share items are hidden.
        if (BrandConfig.brand != DialerService.DialerBrand.AIRTELTALK
                && BrandConfig.brand != DialerService.DialerBrand.SAIF2GLOBAL) {
            menu.findItem(R.id.menuFavorite).setVisible(false);
            menu.findItem(R.id.menuShareContact).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menuFavorite:
                // Toggling writes the new STARRED value to the contacts provider by lookup key and
                // mirrors it through ContactDataAccess, then flips the local flag and icon without
                // re-querying.
                ContentValues values = new ContentValues();
                if (starred) {
                    values.put(ContactsContract.Contacts.STARRED, 0);
                    ContactDataAccess.ContactDao.removeFavourite(lookupKey);
                } else {
                    values.put(ContactsContract.Contacts.STARRED, 1);
                    ContactDataAccess.ContactDao.markFavourite(lookupKey);
                }
                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                        values,
                        ContactsContract.Contacts.LOOKUP_KEY + "= ?",
                        new String[]{lookupKey});
                starred = !starred;
                if (starred) {
                    item.setIcon(R.drawable.ic_menu_favourit_down);
                } else {
                    item.setIcon(R.drawable.ic_menu_favourit_up);
                }
                return true;

            case R.id.menuEditProfile:
                // Marks the next onResume to delay its reload; the edit URI is the lookup URI with
                // the key appended as a path segment.
                editPending = true;
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + lookupKey));
                startActivity(intent);
                return true;

            case R.id.menuShareContact:
                shareContact();
                return true;

            case R.id.menuDeleteContact:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete Contact");
                // contactName is the TextView here, so the prompt uses the name currently
                // displayed.
                builder.setMessage("Are you sure you want to delete contact information of " + contactName.getText());
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri conUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        // Deletes through the lookup URI and finishes, since nothing remains to
                        // show.
                        getContentResolver().delete(conUri, null, null);
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
        }
        // Unhandled items return false so that the default handling can run.
        return false;
    }

    private void shareContact() {
        // Requires a displayed name view and at least one number; the name comes from the shown
        // text.
        if (contactName != null && allPhoneNumbers.size() != 0) {
            String name = contactName.getText().toString();
            StringBuilder numbers = new StringBuilder();
            for (PhoneNumber p : allPhoneNumbers) {
                // Numbers are joined with semicolons, so 111 and 222 give 111;222 after the
                // trailing separator is removed.
                numbers.append(p.number).append(";");
            }
            // The non-empty list guarantees at least one appended semicolon, so there is always a
            // last character to remove.
            numbers.deleteCharAt(numbers.length() - 1);
            String nameNumber = numbers.toString();
            // Name and joined numbers are passed to ShareSingleContactWithMultiplePersonActivity
            // as the CONTACT_NAME and CONTACT_NUMBER extras.
            Intent shareContact = new Intent(this, ShareSingleContactWithMultiplePersonActivity.class);
            shareContact.putExtra("CONTACT_NAME", name);
            shareContact.putExtra("CONTACT_NUMBER", nameNumber);
            startActivity(shareContact);
        } else {
            Toaster.show("Name or number not found!");
        }
    }
}
