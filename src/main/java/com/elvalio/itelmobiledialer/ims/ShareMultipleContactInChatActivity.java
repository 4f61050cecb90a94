/*
 * Lets the user pick several contacts and shares each one as a text message into one chat or one
 * group, chosen by the launching intent's extras. An embedded contact selection fragment reports
 * picks through addContact and removeContact, which keep selectedContacts and copy it into a
 * horizontal strip adapter; getSelectedContacts hands the same list back. The share button sends
 * one outgoing-message broadcast per contact and closes the screen, which also closes whenever it
 * is paused.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.SelectedContactsListener;
import com.elvalio.itelmobiledialer.interfaces.SelectionFragmentCallbacks;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.Toaster;

import java.util.ArrayList;

public class ShareMultipleContactInChatActivity extends android.support.v7.app.AppCompatActivity
		implements SelectedContactsListener {

	Toolbar toolbar;
	Fragment contactFragment;
	String phoneNumber;
	String groupId;
	/**
	 * Holds the picks; the strip adapter keeps its own copy, refreshed after each add or remove.
	 */
	ArrayList<Contact> selectedContacts = new ArrayList<>();

	RecyclerView selectedRecycler;
	LinearLayoutManager layoutManager;
	SelectedContactAdapter selectedAdapter;
	Button shareButton;
	boolean isGroupMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_share_layout);
		// A phone number wins over a group id. With neither, the screen closes at once.
		if (getIntent().hasExtra("KEY_PHONE_NUMBER")) {
			phoneNumber = getIntent().getStringExtra("KEY_PHONE_NUMBER");
			isGroupMode = false;
		} else if (getIntent().hasExtra("KEY_GROUP_ID")) {
			groupId = getIntent().getStringExtra("KEY_GROUP_ID");
			isGroupMode = true;
		} else {
			finish();
			return;
		}
		toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up);

			if (isGroupMode) {
				getSupportActionBar().setTitle("Share contact in group");
			} else {
				getSupportActionBar().setTitle("Share contact in chat");
			}
		}

		selectedRecycler = findViewById(R.id.rvSelectedPeople);
		shareButton = findViewById(R.id.bShareContact);

		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		selectedRecycler.setLayoutManager(layoutManager);
		selectedAdapter = new SelectedContactAdapter(ShareMultipleContactInChatActivity.this);
		selectedRecycler.setAdapter(selectedAdapter);
		selectedRecycler.setVisibility(View.GONE);

		contactFragment = ContactSelectionFragment
				.newInstance(ContactSelectionFragment.ContactType.ALL);
		getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder,
				contactFragment, ContactSelectionFragment.getFragmentTag()).commit();

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				for (Contact contact : selectedContacts) {
					// Each contact becomes one message; e.g. name Ann and number 555 give
					// contact:{{Ann,555}}, sent to the group id in group mode and to the phone
					// number otherwise.
					String data = "contact:{{" + contact.name + "," + contact.phoneNumber + "}}";
					if (isGroupMode) {
						IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, groupId, data);
					} else
						IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_MESSAGE, phoneNumber, data);
				}
				// Counts the list as it stands, so an empty selection reports Shared 0 contacts
				// and still closes.
				Toaster.show("Shared " + selectedContacts.size() + " contacts.");
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the screen never survives going to the background; picks are
		// lost and must be made again.
		finish();
	}

	@Override
	public ArrayList<Contact> getSelectedContacts() {
		// Returns the live list, not a copy, so the fragment sees later adds and removes.
		return selectedContacts;
	}

	@Override
	public void removeContact(Contact contact) {
		// Size is checked before removing, so the strip hides when the last contact goes.
		if (selectedContacts.size() == 1) {
			selectedRecycler.setVisibility(View.GONE);
		}
		selectedContacts.remove(contact);
		// After the strip is updated, the selection fragment is told to refresh, so a removal made
		// from the strip also shows in the contact list.
		if (selectedAdapter != null)
			selectedAdapter.updateContacts(selectedContacts);
		((SelectionFragmentCallbacks) contactFragment).refreshSelection();

	}

	@Override
	public void addContact(Contact contact) {
		// Shows the strip on the first pick, mirroring the hiding in removeContact.
		if (selectedContacts.size() == 0) {
			selectedRecycler.setVisibility(View.VISIBLE);
		}
		selectedContacts.add(contact);
		if (selectedAdapter != null)
			selectedAdapter.updateContacts(selectedContacts);

	}

	final class SelectedContactAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		ArrayList<Contact> contacts;
		Context context;


		private SelectedContactAdapter(Context context) {
			contacts = new ArrayList<>();
			this.context = context;
		}

		public void updateContacts(ArrayList<Contact> contacts) {
			// Clearing and copying keeps a private list, so the adapter's rows change only through
			// this call.
			this.contacts.clear();
			this.contacts.addAll(contacts);
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			RecyclerView.ViewHolder holder = null;

			// Must equal the value returned by getItemViewType, the only type this adapter creates
			// a holder for.
			int VIEW_TYPE = 5000;
			if (viewType == VIEW_TYPE) {
				View view = LayoutInflater.from(this.context)
						.inflate(R.layout.selected_contact_single_item, parent, false);
				holder = new SelectedContactViewHolder(view);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

			final SelectedContactViewHolder contactHolder = (SelectedContactViewHolder) holder;

			View item = contactHolder.itemView;
			final ImageView ivRemoveSelectedItem = item.findViewById(R.id.ivRemoveSelection);

			ivRemoveSelectedItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Uses the position captured at bind time; every change calls
					// notifyDataSetChanged, so all rows are rebound with fresh positions.
					removeContact(contacts.get(position));
				}
			});

			contactHolder.contactBorder.setBackgroundResource(R.drawable.circular_border_gray);
			// Image and name are read from the activity's list at the holder's adapter position,
			// which lines up with the adapter's copy after each update.
			ImageUtil.loadContactImage(ShareMultipleContactInChatActivity.this,
					ShareMultipleContactInChatActivity.this.selectedContacts.get(contactHolder.getAdapterPosition()).imageUri,
					contactHolder.contactImage,
					ShareMultipleContactInChatActivity.this.selectedContacts.get(contactHolder.getAdapterPosition()).name
			);

		}


		@Override
		public int getItemCount() {
			return contacts.size();
		}

		@Override
		public int getItemViewType(int position) {

			int VIEW_TYPE = 5000;

			return VIEW_TYPE;
		}

		final class SelectedContactViewHolder extends RecyclerView.ViewHolder {

			RoundedImageView contactImage;
			ImageView contactBorder;

			private SelectedContactViewHolder(View itemView) {
				super(itemView);
				contactImage = itemView.findViewById(R.id.ivPhoneContactImage);
				contactBorder = itemView.findViewById(R.id.ivContactImageCircularBorder);
			}
		}
	}
}
