/*
 * Lets the user pick app contacts and send each of them one contact's name and numbers as outgoing
 * messages. The contact comes from the intent extras `CONTACT_NAME` and `CONTACT_NUMBER`, the
 * latter holding numbers separated by ";". If either extra is missing, the activity shows a toast
 * and ends. Through the `SelectedContactsListener` methods `addContact` and `removeContact`,
 * `selectedContacts`, the horizontal strip of chosen people and, on removal, the
 * `ContactSelectionFragment` selection are kept in step. Send broadcasts one message per number
 * per recipient and closes the screen, and pausing also closes it.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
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

public class ShareSingleContactWithMultiplePersonActivity extends AppCompatActivity implements SelectedContactsListener {

    ShareSingleContactWithMultiplePersonActivity.SelectedContactsAdapter adapter;
    Fragment contactFragment;
    RecyclerView selectedList;
    Button sendButton;
    Toolbar toolbar;
    LinearLayoutManager layoutManager;
    /**
     * For example, "111;222" becomes two entries, and each is shared as its own message.
     */
    String[] contactNumbers;
    /**
     * The one list of chosen recipients. `getSelectedContacts` returns this same object, and the
     * strip's adapter keeps its own copy, refreshed by `setItems`.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    String contactName = null, contactNumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_share_activity_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up);
            getSupportActionBar().setTitle("Share Contact");
        }

        selectedList = findViewById(R.id.rvSelectedPeople);
        sendButton = findViewById(R.id.bSendContact);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedList.setLayoutManager(layoutManager);
        adapter = new ShareSingleContactWithMultiplePersonActivity.SelectedContactsAdapter(this);
        selectedList.setAdapter(adapter);
        selectedList.setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();
        contactName = bundle.getString("CONTACT_NAME");
        contactNumber = bundle.getString("CONTACT_NUMBER");


        if (contactName == null || contactNumber == null) {
            Toaster.show("Sorry. This contact cannot be shared.");
            finish();
            return;
        }

        contactNumbers = contactNumber.split(";");

        contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.APP);

        // The selection fragment is added under its own tag into `contactListHolder`, and it shows
        // app contacts only.
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag()).commit();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends every number to every recipient. For name "Ann", numbers "111;222" and
                // recipients X and Y, four broadcasts go out: "contact:{{Ann,111}}" to X and Y,
                // then "contact:{{Ann,222}}" to X and Y. The toast counts recipients, not
                // messages.
                if (selectedContacts.size() > 0) {
                    for (String number : contactNumbers) {
                        String contactInfoXMLFormat = "contact:{{" + contactName + "," + number + "}}";
                        for (Contact toContact : selectedContacts) {
                            IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_MESSAGE, toContact.phoneNumber, contactInfoXMLFormat);
                        }
                    }
                    Toaster.show("Shared with " + selectedContacts.size() + " person.");
                    finish();
                } else {
                    Toaster.show("Please select at least 1 contact.");
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void removeContact(Contact c) {
        if (selectedContacts.size() == 1) {
            selectedList.setVisibility(View.GONE);
        }
        selectedContacts.remove(c);
        if (adapter != null) {
            adapter.setItems(selectedContacts);
        }
        ((SelectionFragmentCallbacks) contactFragment).refreshSelection();
    }

    @Override
    public void addContact(Contact c) {
        if (selectedContacts.size() == 0) {
            selectedList.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(c);
        if (adapter != null) {
            adapter.setItems(selectedContacts);
        }
    }

    /**
     * Shows the chosen recipients as images in the horizontal strip; `setItems` replaces its whole
     * list and redraws.
     */
    final class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        ArrayList<Contact> items = new ArrayList<>();
        private static final int H_TYPE_CONTACT = 5000;

        SelectedContactsAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<Contact> selectedContacts) {
            this.items.clear();
            this.items.addAll(selectedContacts);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == H_TYPE_CONTACT) {
                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                holder = new ShareSingleContactWithMultiplePersonActivity.SelectedContactsAdapter.SelectedContactViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            SelectedContactViewHolder cellHolder = (SelectedContactViewHolder) holder;

            ImageView deleteButton = cellHolder.itemView.findViewById(R.id.ivRemoveSelection);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeContact(items.get(position));

                }
            });

            cellHolder.circularBorder.setBackgroundResource(R.drawable.circular_border_red);
            ImageUtil.loadContactImage(this.getShareActivity(), this.getShareActivity().selectedContacts.get(cellHolder.getAdapterPosition()).imageUri, cellHolder.contactImage, this.getShareActivity().selectedContacts.get(cellHolder.getAdapterPosition()).name);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            return H_TYPE_CONTACT;
        }

        /**
         * Gives the adapter explicit access to the enclosing activity's fields.
         */
        private ShareSingleContactWithMultiplePersonActivity getShareActivity() {
            return ShareSingleContactWithMultiplePersonActivity.this;
        }

        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView contactImage;
            ImageView circularBorder;

            SelectedContactViewHolder(View view) {
                super(view);
                this.contactImage = view.findViewById(R.id.ivPhoneContactImage);
                this.circularBorder = view.findViewById(R.id.ivContactImageCircularBorder);
            }
        }
    }
}
