/*
 * Hosts the home screen: a three-page tabbed pager (speed dial, recents, contacts) under a search
 * field, a missed-call banner, an invite row and a hidden voice-search result list. Typed text
 * goes to whichever pager page is showing. A voice result instead fills the field and restarts
 * loader 0, whose phone-number cursor reaches ContactSearchAdapter through onLoadFinished.
 * Emptying the field, by typing or through closeSearch, hides the result list again.
 * lastMissedNumber is refreshed in onResume and read when the banner is tapped, which either
 * places the call by local broadcast or first asks about balance.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.invite.InviteSmsActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.profile.BitmapDecoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements the raw LoaderCallbacks, so the loaded cursor arrives as an Object and is cast in
 * onLoadFinished.
 */
public final class HomeFragment extends Fragment implements
		LoaderManager.LoaderCallbacks {

	private RecyclerView contactList;
	private ContactSearchAdapter contactAdapter;
	private RecyclerView.LayoutManager layoutManager;

	private DataHelper contactDatabase;
	private ImageView voiceSearchButton;
	private SearchView searchView;
	private LinearLayout contents;
	private LinearLayout searchResult;
	private ViewPager homeViewPager;
	private FragmentStatePagerAdapter pagerAdapter;
	private String searchText;
	public static int lastTab=0;
	
	public static boolean isSearchActive = false;
	public static boolean isCallPending = false;
	public static boolean isRecentsLoaded = false;
	public static boolean isContactsLoaded = false;

	private RelativeLayout inviteFriends;
	private FrameLayout lastMissedCall;
	/**
	 * Null when the database has no missed call; the banner click then shows the invite row
	 * instead of calling.
	 */
	private String lastMissedNumber;
	/**
	 * Starting page, 0 to 2, from the TAB_INDEX argument; it stays 0 when no arguments were given.
	 */
	private int tabIndex;
	/**
	 * Kept in a field so the balance dialog's own buttons can dismiss it; each low-balance banner
	 * tap replaces it with a new dialog.
	 */
	Dialog dialog;

	@Override
	public void onLoadFinished(Loader loader, final Object cursor) {
		Log.d("ContactsFragment", "Data load finished");

		// Only loader 0 is ever created; its cursor replaces the adapter's, for example after a
		// voice search restarts it.
		switch (loader.getId()) {
		case 0:
			contactAdapter.swapCursor((Cursor) cursor);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactDatabase = DataHelper.getInstance(getActivity());
		Bundle arguments = getArguments();
		if(arguments != null){
			tabIndex = arguments.getInt("TAB_INDEX");	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contactSearchFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
		contents = contactSearchFragmentView.findViewById(R.id.contents);
		searchResult = contactSearchFragmentView.findViewById(R.id.search_result);
		// Stays hidden until a voice search returns text.
		searchResult.setVisibility(View.GONE);

		try {
			final Field searchField = SearchView.class.getDeclaredField("mCloseButton");
			searchField.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Log.e("SearchView", e.getMessage(), e);
		}

		// The typed text filters the list the pager shows; clearing it (the close button) closes the
		// search and the voice search's result list with it.
		searchView = contactSearchFragmentView.findViewById(R.id.searchContacts);
		searchView.setQueryHint(getString(R.string.search_contacts));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String text) {
				// With all three pages kept attached, this returns the live fragment of the page
				// on screen rather than building a new one.
				Object shown = pagerAdapter.instantiateItem(homeViewPager, homeViewPager.getCurrentItem());
				if (shown instanceof SearchQueryListener) {
					((SearchQueryListener) shown).setQuery(text);
				}
				// An empty query hides the voice result list, but typed text never shows it; only
				// onActivityResult does.
				if (text.length() == 0) {
					searchResult.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				// Returning false leaves submit handling to the SearchView's default behaviour.
				return false;
			}
		});

		voiceSearchButton = contactSearchFragmentView.findViewById(R.id.searchByVoice);

		voiceSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {		
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					// free-form recognition model
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

					// 222 is the request code that onActivityResult checks to pick up the
					// recognized text.
					startActivityForResult(intent, 222);

				} catch (Exception e) {
					// Any exception from the launch, for example no activity resolving the intent,
					// ends here and is reported in a dialog.
					String errorMessage = getString(R.string.speech_recognizer_is_not_available);
					// The fragment may already be detached, and the dialog builder needs an
					// activity.
					if (getActivity() == null) {
						return;
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(errorMessage);
					builder.setNeutralButton(android.R.string.ok, null);
					Log.d("RateFragment", "Showing alert dialog: " + errorMessage);
					builder.create().show();
				}
			}
		});

		getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		contactList = contactSearchFragmentView.findViewById(R.id.contact_list);
		layoutManager = new LinearLayoutManager(getActivity());
		contactList.setLayoutManager(layoutManager);
		contactAdapter = new ContactSearchAdapter();

		contactList.setAdapter(contactAdapter);

		TabLayout homeTabLayout = contactSearchFragmentView.findViewById(R.id.home_tabs);
		homeViewPager = contactSearchFragmentView.findViewById(R.id.homeViewPager);
		// With three pages, a limit of 2 keeps every page alive whichever one is shown, so search
		// text reaches an existing fragment.
		homeViewPager.setOffscreenPageLimit(2);
		pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
		homeViewPager.setAdapter(pagerAdapter);
		homeTabLayout.setupWithViewPager(homeViewPager);
		// Page 0 is the default; a tabIndex outside 0 to 2 matches no branch below and leaves it.
		homeViewPager.setCurrentItem(0);
		
		if(tabIndex == 2){			
			homeViewPager.setCurrentItem(2);
		}
		else if(tabIndex == 1) {			
			homeViewPager.setCurrentItem(1);
		}
		else if(tabIndex == 0){
			homeViewPager.setCurrentItem(0);
		}
		
		lastMissedCall=contactSearchFragmentView.findViewById(R.id.lastMissedCall);
		lastMissedCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lastMissedNumber!=null) {
					final String number=lastMissedNumber;
					// Digits alone are looked up, so "+1 (555) 0100" is checked as "15550100". A
					// subscriber, or a local rate above 0.15, calls at once; otherwise the user is
					// asked first.
					if(DataHelper.getInstance(getActivity()).hasSubscriberNumber(number.replaceAll("\\D", ""))||SIPProvider.getLocalRateFromDB()>0.15) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						// The extra carries the number as stored, with its formatting, not the
						// digit-only form.
						intent.putExtra("startcall", number);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}else{
						dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.layout_confirmation_dialog);
						dialog.show();
						dialog.setCancelable(true);
						TextView confirmationMessage = dialog.findViewById(R.id.confirmation_message);
						confirmationMessage.setText(R.string.message_balance_low_while_calling);
						Button call = dialog.findViewById(R.id.buttonOK);
						call.setText(R.string.call);
						call.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
								intent.putExtra("startcall", number);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								dialog.dismiss();
							}
						});
						Button recharge = dialog.findViewById(R.id.buttonCancel);
						recharge.setText(R.string.recharge);
						recharge.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Any failure here, including a host that is not a
								// DashboardActivity, is caught and printed, and the dialog still
								// closes.
								try {
									((DashboardActivity) getActivity()).openRecharge();
								} catch (Exception e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						});
					}
				}else{
					// With no missed call the banner swaps itself for the invite row.
					// inviteFriends is assigned below, but clicks only arrive after onCreateView
					// has returned.
					lastMissedCall.setVisibility(View.GONE);
					inviteFriends.setVisibility(View.VISIBLE);
				}
			}
		});
		inviteFriends=contactSearchFragmentView.findViewById(R.id.inviteFriends);
		inviteFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), InviteSmsActivity.class);
				startActivity(intent);	
			}
		});
		return contactSearchFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loader 0 is released together with the views that showed its cursor.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		if (getView() != null) {
			// The keyboard is hidden only once the view exists; getView is null before
			// onCreateView runs.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The banner calls back the newest missed call; with none, a tap shows the invite row.
		lastMissedNumber = contactDatabase.getLastMissedCallNumber();
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Both branches return false, so no key is consumed here and back keeps
						// its default handling.
						return false;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Back closes an open search: the field is cleared, which hides the result list.
	 *
	 * @return false when no search was open
	 */
	public boolean closeSearch() {
		// False when the view is not built yet or the field is already empty, so the caller
		// handles back itself.
		if (searchView == null || searchView.getQuery().length() == 0) {
			return false;
		}
		// Emptying the field fires onQueryTextChange with empty text, which hides the result list
		// and passes the empty query to the shown page.
		searchView.setQuery("", false);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader curLoader = null;

		switch (id) {
		case 0:
			// create a contact-search cursor loader
			Uri uri = Phone.CONTENT_URI;

			// LOOKUP_KEY and CONTACT_ID are fetched so a row click can open the matching contact.
			String[] projection = {Phone._ID, Contacts.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_ID } ;
			String selection;
			// Above SDK 10, rows without a phone number are also excluded; the name or number must
			// contain the search text.
			selection =
					( Build.VERSION.SDK_INT > 10 ? Phone.HAS_PHONE_NUMBER + "=1 and " : "" ) +
					"( " + Phone.DISPLAY_NAME + " like ? or " + Phone.NUMBER + " like ? )";
			// Voice text "ann" becomes "%ann%" for both placeholders, matching "Joanna" by name or
			// any number containing it.
			String[] selectionArgs = {"%" + searchText + "%", "%" + searchText + "%"};

			curLoader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs,
					Phone.DISPLAY_NAME+ " COLLATE NOCASE ASC" );
			break;
		}
		// Any id other than 0 gets null; only loader 0 is started.
		return curLoader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case 0:
			// A null cursor makes getItemCount return 0, emptying the result list.
			contactAdapter.swapCursor(null);
			break;
		}  
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result is used; a cancelled recognition leaves the search unchanged.
		if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
			// the first recognized match is searched for and the result list shown
			ArrayList<String> matches = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognized match is searched for; any other alternatives are ignored.
			searchText = matches.get(0);
			// Setting the text also fires onQueryTextChange, forwarding it to the shown page; it
			// is not submitted.
			searchView.setQuery(searchText, false);
			searchResult.setVisibility(View.VISIBLE);
			// Restart, not init, so the loader is rebuilt with selection arguments made from the
			// new searchText.
			getLoaderManager().restartLoader(0, null, this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Supplies the three home pages; getCount, getItem and getPageTitle all cover positions 0 to
	 * 2.
	 */
	public final class HomePagerAdapter extends FragmentStatePagerAdapter {
		public HomePagerAdapter(FragmentManager fm) {

			super(fm);
		}
		@Override
		public Fragment getItem(int position) {

			switch (position) {
			case 0:
				return SpeedDialFragment.newInstance();

			case 1:
				return ContactsFragment.newInstance();

			case 2:
				return PhoneBookFragment.newInstance();

			default:
				// Not reached while getCount is 3, since the pager asks only for positions 0 to 2.
				return new Fragment();
			}
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_tab_speeddial);
			case 1:
				return getString(R.string.title_tab_recents);
			case 2:
				return getString(R.string.title_tab_contacts);
			}

			return "";
		}
	}

	/**
	 * Shows one row per cursor row, or a single placeholder row when the cursor is empty.
	 */
	public final class ContactSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Set only through swapCursor; null until loader 0 delivers and after a reset.
		 */
		private Cursor cursor;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// 10 is the type getItemViewType returns for an empty cursor.
			if (viewType == 10) {
				View emptyDescriptionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
				return new EmptyViewHolder(emptyDescriptionView);
			} else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_search, parent, false);
				return new ContactViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			try {
				if (viewHolder instanceof ContactViewHolder) {
					ContactViewHolder holder = (ContactViewHolder) viewHolder;
					if(cursor !=null ) {
						cursor.moveToPosition(holder.getAdapterPosition());
						// Row position modulo 10 picks one of ten tile colours: row 23 gives 3,
						// the cyan circle, and row 3 gets the same.
						final int pos = holder.getAdapterPosition()%10;
						int index = cursor.getColumnIndex(Phone.DISPLAY_NAME);
						String name = cursor.getString(index);
						holder.nameText.setText(name);
						index = cursor.getColumnIndex(Phone.NUMBER);
						String number = cursor.getString(index);
						holder.phoneNumberText.setText(number);
						// The subscriber badge is looked up by the number's digits only, as in the
						// banner click.
						if(DataHelper.getInstance(getActivity()).isSubscribedContact(number.replaceAll("\\D", ""))){
							holder.subscriberIcon.setVisibility(View.VISIBLE);
						}else{
							holder.subscriberIcon.setVisibility(View.GONE);
						}
						index = cursor.getColumnIndex(Phone.TYPE);
						int type = cursor.getInt(index);
						// The numeric phone type becomes its platform label, such as Mobile or
						// Home.
						holder.phoneTypeText.setText(getString(Phone.getTypeLabelResource(type)));
						boolean portraitLoaded = false;
						
						// A profile picture found for the number replaces the letter tile.
						Bitmap photo = BitmapDecoder.loadProfilePicture(getActivity(),number);
						if (photo != null) {
							holder.portraitImage.setImageBitmap(photo);
							holder.portraitImage.setVisibility(View.VISIBLE);
							holder.portraitText.setVisibility(View.GONE);
							portraitLoaded = true;
							
						}
						if (!portraitLoaded) {
							String tempName = name;
							// A leading plus is skipped, so "+4420" shows "4"; a lone "+" keeps
							// the plus.
							if (name.startsWith("+") && name.length() > 1) {
								tempName = name.substring(1);
							}
							char alfa = tempName.charAt(0);
							holder.portraitText.setText(String.valueOf(alfa).toUpperCase());
							holder.portraitText.setVisibility(View.VISIBLE);
							holder.portraitImage.setVisibility(View.GONE);
							if (pos == 0) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle);
							} else if (pos == 1) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_blue);
							} else if (pos == 2) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_brightpink);
							} else if (pos == 3) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_cyan);
							} else if (pos == 4) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_megenta);
							} else if (pos == 5) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_orange);
							} else if (pos == 6) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_red);
							} else if (pos == 7) {	
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_springgreen);
							} else if (pos == 8) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_violet);
							} else if (pos == 9) {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_yellow);
							} else {
								holder.portraitText.setBackgroundResource(R.drawable.background_portrait_circle_azure);
							}
						}
					}
				} else if (viewHolder instanceof EmptyViewHolder) {
					EmptyViewHolder holder = ((EmptyViewHolder) viewHolder);
					holder.emptyDescription.setText(getString(R.string.empty_contact_search_result));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// Null cursor gives 0 rows; an empty cursor gives 1 placeholder row; otherwise one row
			// per cursor row.
			int count = cursor == null ? 0 : 1;
			if (cursor != null) {
				count = cursor.getCount() == 0 ? 1 : cursor.getCount();
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// Only called for positions below getItemCount, which is 0 while the cursor is null.
			if (cursor.getCount() == 0) {
				return 10;
			} else {
				cursor.moveToPosition(position);
				return super.getItemViewType(position);
			}
		}

		/**
		 * Redraws the whole list; passing null empties it.
		 */
		public void swapCursor(Cursor data) {
			cursor = data;
			notifyDataSetChanged();
		}

		/**
		 * Holds the single placeholder row shown when the search finds nothing.
		 */
		public final class EmptyViewHolder extends RecyclerView.ViewHolder {

			public TextView emptyDescription;

			public EmptyViewHolder(View itemView) {
				super(itemView);
				emptyDescription = itemView.findViewById(R.id.empty_description);
			}
		}

		/**
		 * Binds one phone row, and its click opens ContactActivity for the contact of that row.
		 */
		public final class ContactViewHolder extends RecyclerView.ViewHolder {

			TextView portraitText;
			RoundedImageView portraitImage;
			TextView nameText;
			TextView phoneNumberText;
			TextView phoneTypeText;
			ImageView subscriberIcon;

			public ContactViewHolder(View itemView) {
				super(itemView);
				portraitText = itemView.findViewById(R.id.portraitTxt);
				nameText = itemView.findViewById(R.id.name);
				phoneNumberText = itemView.findViewById(R.id.phoneNumber);
				phoneTypeText = itemView.findViewById(R.id.phoneType);
				portraitImage = itemView.findViewById(R.id.portrait);
				subscriberIcon = itemView.findViewById(R.id.is_subscriber);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's current adapter position selects the cursor row, so the key
						// and id belong to the tapped entry.
						cursor.moveToPosition(getAdapterPosition());
						int index = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
						String lookupKey = cursor.getString(index);
						index = cursor.getColumnIndex(Phone.CONTACT_ID);
						long contactId = cursor.getLong(index);
						Intent intent = new Intent(getActivity(), ContactActivity.class);
						// Both extras come from the same cursor row: the lookup key and the
						// contact id.
						intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", lookupKey);
						intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", contactId);
						startActivity(intent);
					}
				});
			}
		}
	}
}
