/*
 * Shows the call history of one phone number and the actions available for it. onCreate reads the
 * number, an optional contact lookup, a list of TimeEntry records and a colour index from the
 * launching intent, then fills the header with a name, photo or letter avatar and hands the
 * entries to the nested CallLogAdapter. Call, message, video call and invitation actions are not
 * carried out here: each sends a local broadcast with action
 * "com.elvalio.itelmobiledialer.dialerguiintent" and one extra naming the action. While
 * lookupPending stays true, onResume checks again whether the number has become a contact. The
 * delete menu item removes the shown rows from the "log" table and notifies DataHelper.LOG_URI
 * observers before closing the screen.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.PhoneLookupResult;
import com.elvalio.itelmobiledialer.databaseentry.TimeEntry;
import com.elvalio.itelmobiledialer.dialogues.AddToContactDialogue;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.helper.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.BitmapDecoder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.video.VideoSettings;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogDetailsActivity extends BaseActivity {
	/**
	 * Stays null until onCreate reads the "number" extra; the click listeners and onResume all
	 * read this field when they run.
	 */
	String number=null;
	/**
	 * onCreate replaces this with the "data" extra, which is null when that extra is absent; the
	 * adapter then shows a single empty row.
	 */
	ArrayList<TimeEntry> timeEntries;
	private ActionBar actionBar;
	private TextView portraitText;
	private ImageView portraitImage;
	private TextView contactNameText;
	private LinearLayout addToContactLayout;
	private LinearLayout messageToContactLayout;
	private LinearLayout inviteContactLayout;
	private LinearLayout callToContactLayout;
	private LinearLayout videoCallToContactLayout;
	private RecyclerView callList;
	private CallLogAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Colour index taken from the "Random number" extra, 0 when absent; values 0 to 9 pick a
	 * circle background and any other value picks azure. It is also forwarded to ContactActivity.
	 */
	private int randomNumber;
	/**
	 * True while the header shows only the raw number, which makes onResume retry the contact
	 * lookup; onCreate sets it false when the intent carries a lookup.
	 */
	private boolean lookupPending = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calllog_details);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.call_details));
		
		portraitText = findViewById(R.id.portraitTxt);
		portraitImage = findViewById(R.id.portrait);
		contactNameText = findViewById(R.id.contactNameTxt);
		addToContactLayout = findViewById(R.id.add_to_contact);
		callToContactLayout = findViewById(R.id.call_to_contact);
		videoCallToContactLayout = findViewById(R.id.video_call_to_contact);
		messageToContactLayout = findViewById(R.id.message_to_contact);
		inviteContactLayout = findViewById(R.id.invite_contact);
		callList = findViewById(R.id.call_list);
		layoutManager = new LinearLayoutManager(CallLogDetailsActivity.this);
		callList.setLayoutManager(layoutManager);
		
		// This empty list remains only when the intent has no "number" extra; otherwise the "data"
		// extra replaces it.
		timeEntries = new ArrayList<TimeEntry>();
		
		// All screen setup reads the launching intent's extras, which a recreated screen (for
		// example after rotation) still has, so it runs on every creation.
			Intent intent = getIntent();
			// Without a "number" extra nothing is set up and the screen closes at once.
			if(intent.hasExtra("number")){
				number=intent.getStringExtra("number");
				final PhoneLookupResult lookup = intent.getParcelableExtra("lookup");
				timeEntries = intent.getParcelableArrayListExtra("data");
				randomNumber = intent.getIntExtra("Random number", 0);
				
				// A "number" extra holding null passes hasExtra but skips all setup, so the screen
				// stays open with its views unfilled.
				if (number != null) {
					// No lookup means an unknown number: both the "+" tile and the add-to-contact
					// row open AddToContactDialogue for it.
					if (lookup == null) {
						lookupPending = true;
						portraitText.setText("+");
						portraitText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								openAddToContact(number);
							}
						});
						portraitText.setVisibility(View.VISIBLE);
						portraitImage.setVisibility(View.GONE);

						contactNameText.setText(number);
						addToContactLayout.setVisibility(View.VISIBLE);
						addToContactLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								openAddToContact(number);
							}
						});
					} else {
						lookupPending = false;
						contactNameText.setText(lookup.displayName);
						addToContactLayout.setVisibility(View.GONE);

						InputStream inputStream = ContactPhotoLoader
								.openDisplayPhoto(this, lookup.contactId);
						// A null stream means the contact has no display photo, so a coloured
						// letter tile is shown instead.
						if (inputStream == null) {
							// A leading "+" is skipped so numbers show their first digit: "+4420"
							// shows "4" and "anna" shows "A". A name that is just "+" shows "+".
							if (lookup.displayName.startsWith("+")
									&& lookup.displayName.length() > 1) {
								portraitText.setText(String.valueOf(
										lookup.displayName.substring(1).charAt(0))
										.toUpperCase());
							} else {
								portraitText.setText(String.valueOf(
										lookup.displayName.charAt(0))
										.toUpperCase());
							}
							portraitText.setVisibility(View.VISIBLE);
							portraitImage.setVisibility(View.GONE);

							// Tapping the letter opens the contact's own screen, passing its
							// lookup key, its id and the same colour index.
							portraitText.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											CallLogDetailsActivity.this,
											ContactActivity.class);
									intent.putExtra(
											"com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey",
											lookup.lookupKey);
									intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId",
											lookup.contactId);
									intent.putExtra("Random number", randomNumber);
									startActivity(intent);
								}
							});
							// Only the letter tile gets the colour; a photo avatar has no
							// background set here.
							if(randomNumber == 0){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle));
							}
							else if(randomNumber == 1){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_blue));
							}
							else if(randomNumber == 2){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_brightpink));
							}
							else if(randomNumber == 3){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_cyan));
							}
							else if(randomNumber == 4){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_megenta));
							}
							else if(randomNumber == 5){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_orange));
							}
							else if(randomNumber == 6){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_red));
							}
							else if(randomNumber == 7){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_springgreen));
							}
							else if(randomNumber == 8){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_violet));
							}
							else if(randomNumber == 9){
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_yellow));
							}
							else{
								portraitText.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.background_portrait_circle_azure));
							}
							
						} else {
							// The stream is decoded with 500 by 500 passed as the requested size
							// before it is shown.
							Bitmap photo = BitmapDecoder.decodeSampledStream(
									inputStream, 500, 500);
							portraitImage.setImageBitmap(photo);

							portraitText.setVisibility(View.GONE);
							portraitImage.setVisibility(View.VISIBLE);

							portraitImage.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											CallLogDetailsActivity.this,
											ContactActivity.class);
									intent.putExtra(
											"com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey",
											lookup.lookupKey);
									intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId",
											lookup.contactId);
									intent.putExtra("Random number", randomNumber);
									startActivity(intent);
								}
							});
						}
					}

					// Calling and messaging send the number unchanged, under the "startcall" and
					// "startims" extras.
					callToContactLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent result = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							result.putExtra("startcall", number);
							LocalBroadcastManager.getInstance(CallLogDetailsActivity.this).sendBroadcast(result);
						}
					});
					messageToContactLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent result = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							result.putExtra("startims", number);
							LocalBroadcastManager.getInstance(CallLogDetailsActivity.this).sendBroadcast(result);
						}
					});

					// A number that is not a subscriber gets the invite row, and its video row
					// keeps its layout default. A subscriber's video row follows
					// VideoSettings.videoCallEnabled as it is when the screen is created.
					if (!DataHelper.getInstance(this).hasSubscriberNumber(number)) {
						inviteContactLayout.setVisibility(View.VISIBLE);
						inviteContactLayout.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								showSMSChargeAlert();
							}

						});
					} else {
						
						if(VideoSettings.videoCallEnabled){
							videoCallToContactLayout.setVisibility(View.VISIBLE);
						}else{
							videoCallToContactLayout.setVisibility(View.GONE);
						}
						
						videoCallToContactLayout.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								Intent result = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
								// "\\D" strips every non-digit, so "+44 20 7946" is sent as
								// "44207946".
								result.putExtra("startvideocall", number.replaceAll("\\D", ""));
								LocalBroadcastManager.getInstance(CallLogDetailsActivity.this).sendBroadcast(result);
							}

						});
					}
					// The adapter holds the same list object as timeEntries, so the delete action
					// removes exactly the rows shown.
					adapter=new CallLogAdapter(timeEntries);
					callList.setAdapter(adapter);
				}
			}
			else{
				finish();
			}
	}

	// Asks for confirmation before sending the invitation SMS, which may be charged
	private void showSMSChargeAlert() {
		// A local copy is taken so the click listener can capture it.
		final String number = this.number;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_confirmation_dialog);
		// The dialog is shown after its content view is set, so the following findViewById calls
		// find the message and buttons. Back-press cannot close it; only the two buttons can.
		dialog.show();
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.confirmation_message))
				.setText(R.string.message_sms_charge_alert);
		dialog.findViewById(R.id.buttonOK).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK broadcasts "sendsms" with an empty value, "to1" as a one-element array
				// holding the digits-only number, and "compose" set to the sms_body text. It then
				// dismisses the dialog and closes this screen; Cancel only dismisses.
				Intent result = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				result.putExtra("sendsms", "");
				result.putExtra("to1", new String[]{number.replaceAll("\\D", "")});
				result.putExtra("compose", getResources().getString(R.string.sms_body));
				LocalBroadcastManager.getInstance(CallLogDetailsActivity.this).sendBroadcast(result);
				dialog.dismiss();
				finish();
			}
		});
		dialog.findViewById(R.id.buttonCancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// findContact must return non-null before getDisplayName is used. lookupPending is never
		// cleared here, so the lookup runs again on every resume, for example after returning from
		// AddToContactDialogue.
		if (number != null && !number.equals("") && lookupPending
				&& ContactInfoUtil.findContact(this, number) != null) {
			String name = ContactInfoUtil.getDisplayName(this, number);
			if (name != null) {
				contactNameText.setText(name);
				addToContactLayout.setVisibility(View.GONE);
				// the number is a contact now, so the letter no longer offers to add it
				portraitText.setOnClickListener(null);

				// The photo is looked up by number, unlike onCreate, which opens it by contact id.
				Bitmap contactImage = ContactInfoUtil.getContactPhoto(this,
						number);
				if (contactImage == null) {

					// Uses the same letter rule as onCreate, skipping a leading "+".
					if (name.startsWith("+") && name.length() > 1) {
						portraitText.setText(String.valueOf(
								name.substring(1).charAt(0)).toUpperCase());
					} else {
						portraitText.setText(String
								.valueOf(name.charAt(0)).toUpperCase());
					}
					portraitText.setVisibility(View.VISIBLE);
					portraitImage.setVisibility(View.GONE);
				} else {
					portraitImage.setImageBitmap(contactImage);
					portraitText.setVisibility(View.GONE);
					portraitImage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_call_log_details, menu);
		// The menu is inflated first and the superclass result is returned, so the superclass
		// decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the home and delete items as handled; any other item takes the superclass
		// result.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this screen rather than simply finishing
			// it.
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.action_delete:
			String command = getString(R.string.confirm_call_log_delete);
			final String number = this.number;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(command);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,int which) {
											DataHelper dataHelper = DataHelper.getInstance(CallLogDetailsActivity.this);
											ArrayList<TimeEntry> entries = timeEntries;
											SQLiteDatabase database = null;
											try {
												// The database file is opened directly through
												// DataHelper's context and closed in finally. One
												// delete runs per entry, matching the bound number
												// and that entry's time as the date, so three
												// entries give three deletes. If any step throws,
												// the stack trace is printed, observers are not
												// notified, and the screen still closes.
												database = dataHelper.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
												// remove every log row of this number shown on this screen
												for (int index = 0; index < entries.size(); index++) {
													database.delete("log", "number = ? and date =" + entries.get(index).time,
															new String[]{number});
												}
												dataHelper.context.getContentResolver().notifyChange(DataHelper.LOG_URI, null);
											} catch (Exception e) {
												e.printStackTrace();
											} finally {
												if (database != null) {
													database.close();
												}
											}
											finish();
										}
									});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			break;
		default:
			result=super.onOptionsItemSelected(item);
			break;
		}
		return result;	
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is added to the intent before the add-to-contact dialogue activity is
	 * started.
	 */
	public final void openAddToContact(final String number) {
		Intent intent2 = new Intent(this, AddToContactDialogue.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent2.putExtra("number", number);
		startActivity(intent2);
	}
	
	
	/**
	 * Gives one row per TimeEntry, or a single placeholder row of view type 10 when the list is
	 * null or empty.
	 */
	public final class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<TimeEntry> entries = null;
		
		public CallLogAdapter(final ArrayList<TimeEntry> entries) {			
			this.entries = entries;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder;
			// 10: view type of the empty list
			if (viewType == 10) {
				View viewItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_empty_description, parent, false);
				viewHolder = new EmptyViewHolder(viewItem);
			} else {
				View viewItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_call_log_details, parent, false);
				viewHolder = new CallLogViewHolder(viewItem);
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if(holder instanceof CallLogViewHolder){
				CallLogViewHolder viewHolder = (CallLogViewHolder) holder;
				// The holder's current adapter position is used to pick the entry, rather than the
				// position argument.
				TimeEntry timeEntry = entries.get(viewHolder.getAdapterPosition());
				viewHolder.callDurationText.setText(PhoneNumberFormatter.formatDuration((long) timeEntry.duration));
				// time is read as epoch milliseconds and formatted with the default locale's date
				// and time style.
				viewHolder.callTimeText.setText(DateFormat.getDateTimeInstance().format(new Date(timeEntry.time)));
				
				// call types: 1 incoming, 0 outgoing, 2 missed
				if (timeEntry.callType == 1) {
					viewHolder.callTypeIcon.setImageResource(R.drawable.green_arrow_down);
					viewHolder.callTypeText.setText(getString(R.string.incoming_call_calllog));
				} else if (timeEntry.callType == 0) {
					viewHolder.callTypeIcon.setImageResource(R.drawable.green_arrow_up);
					viewHolder.callTypeText.setText(getString(R.string.outgoing_call_calllog));
				} else if (timeEntry.callType == 2) {
					viewHolder.callTypeIcon.setImageResource(R.drawable.arrow_down_red);
					viewHolder.callTypeText.setText(getString(R.string.missed_call_calllog));
				}
				
				// The rate link opens RateCallActivity with this screen's number, not with
				// anything from the entry in that row.
				viewHolder.rateCallText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(CallLogDetailsActivity.this,
								RateCallActivity.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						myIntent.putExtra("number", number);
						startActivity(myIntent);
					}
				});
			} else if (holder instanceof EmptyViewHolder) {
				((EmptyViewHolder) holder).emptyDescriptionText.setText(getString(R.string.empty_phone_number_list));
			}
		}

		@Override
		public int getItemCount() {
			// Reports one row for an empty or null list so the placeholder can be shown.
			return (entries == null || entries.size() == 0) ? 1 : entries.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 20 marks the last row and other rows get the default type. onCreateViewHolder
			// gives every type but 10 the call-log layout, so 20 only puts the last row into its
			// own recycling pool.
			if (entries == null || entries.size() == 0) {
				return 10;
			} else if (position == entries.size() - 1) {
				// view type of the last list item
				return 20;
			}
			return super.getItemViewType(position);
		}
		
		/**
		 * Caches the row's views, found once when the holder is created, so binding does not
		 * search the layout again.
		 */
		public final class CallLogViewHolder extends RecyclerView.ViewHolder {
			TextView callTypeText;
			TextView callTimeText;
			TextView callDurationText;
			TextView rateCallText;
			ImageView callTypeIcon;
			public CallLogViewHolder(final View view) {
				super(view);
				callTypeText = view.findViewById(R.id.callType);
				callTimeText = view.findViewById(R.id.callTime);
				callDurationText = view.findViewById(R.id.callDuration);			
				callTypeIcon = view.findViewById(R.id.callTypeIcon);
				rateCallText = view.findViewById(R.id.rate_call);
			}
		}	
		
		/**
		 * Holds the text view of the placeholder row, which onBindViewHolder fills with the
		 * empty-list message.
		 */
		public final class EmptyViewHolder extends RecyclerView.ViewHolder {
			public TextView emptyDescriptionText;

			public EmptyViewHolder(final View view) {
				super(view);
				emptyDescriptionText = view.findViewById(R.id.empty_description);
			}
		}
	}
}
