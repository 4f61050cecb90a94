/*
 * Lets the user pick a contact to share credit with and returns it as the activity result. The
 * screen holds a tab row locked on Contacts, a contact list fragment, and a horizontal strip of
 * picked contacts. addContact and removeContact keep selectedContacts as the one source list, copy
 * it into the strip's adapter and toggle the strip's visibility; on removal they also ask the
 * fragment to refresh its selection. The add-member button ends the activity and returns only the
 * most recent pick.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.SelectedContactsListener;
import com.elvalio.itelmobiledialer.interfaces.SelectionFragmentCallbacks;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.ArrayList;

public class ShareCreditMemberSelectionActivity extends AppCompatActivity implements SelectedContactsListener {
    RecyclerView selectedPeopleView;
    Button addMemberButton;
    ShareCreditMemberAdapter adapter;
    LinearLayoutManager layoutManager;
    Toolbar toolbar;
    /**
     * Ordered by pick; the adapter holds its own copy, so every change here must be followed by
     * updateContacts, as addContact and removeContact do.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
    Fragment contactFragment;
    View mergingGradientView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_selection_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up);
            getSupportActionBar().setTitle("Select Contact");
        }

        mergingGradientView = findViewById(R.id.mergingGradientView);

        // Pins the gradient to the bottom of its RelativeLayout parent, full width and standard_48
        // tall, with no margins.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.standard_48)
        );
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mergingGradientView.setLayoutParams(layoutParams);

        setupTabs();

        selectedPeopleView = findViewById(R.id.rvSelectedPeople);
        addMemberButton = findViewById(R.id.bAddMember);
        // Hands the last picked contact back to ShareCreditFragment as "phonenumber" and "name".
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, setResult is never called, so the caller receives the
                // default RESULT_CANCELED with no data.
                if (selectedContacts.size() > 0) {
                    // Only the last pick is returned: after picking A then B, the result carries
                    // B's number and name.
                    Contact contact = selectedContacts.get(selectedContacts.size() - 1);
                    Intent result = new Intent();
                    result.putExtra("phonenumber", contact.phoneNumber);
                    result.putExtra("name", contact.name);
                    setResult(RESULT_OK, result);
                }
                finish();
            }
        });
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPeopleView.setLayoutManager(layoutManager);
        adapter = new ShareCreditMemberAdapter(this);
        selectedPeopleView.setAdapter(adapter);
        // Hidden until the first addContact makes it visible.
        selectedPeopleView.setVisibility(View.GONE);

        // The fragment is registered under ContactSelectionFragment's tag and must implement
        // SelectionFragmentCallbacks for the cast in removeContact. A recreated activity gets the
        // one the framework restored.
        contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        if (contactFragment == null) {
            contactFragment = ContactSelectionFragmentShareCredit.newInstance(ContactSelectionFragmentShareCredit.ContactType.APP);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contactListHolder, contactFragment, ContactSelectionFragment.getFragmentTag())
                    .commit();
        }
    }

    /**
     * The toolbar's up arrow acts like the back button; any other item falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public final ArrayList<Contact> getSelectedContacts() {
        // Returns the live list rather than a copy, so a caller that changes it bypasses the
        // adapter update and the visibility toggling.
        return selectedContacts;
    }

    @Override
    public final void removeContact(Contact contact) {
        // Size is checked before removal, so removing the only entry hides the strip.
        if (selectedContacts.size() == 1) {
            selectedPeopleView.setVisibility(View.GONE);
        }

        // Removes the first equal element; a contact not in the list leaves it unchanged.
        selectedContacts.remove(contact);
        if (adapter != null)
            adapter.updateContacts(selectedContacts);

        ((SelectionFragmentCallbacks) contactFragment).refreshSelection();
    }

    @Override
    public final void addContact(Contact contact) {
        // Checked before the add, so the first pick shows the strip; duplicates are not filtered,
        // so the same contact added twice appears twice.
        if (selectedContacts.size() == 0)
            selectedPeopleView.setVisibility(View.VISIBLE);

        selectedContacts.add(contact);
        if (adapter != null)
            adapter.updateContacts(selectedContacts);
    }

    /**
     * Builds a display-only tab row with three tabs and Contacts (index 2) preselected.
     */
    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.fakeTab);

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setText("Recent"));
        tabLayout.addTab(tabLayout.newTab().setText("Favorites"));
        tabLayout.addTab(tabLayout.newTab().setText("Contacts"));
        tabLayout.getTabAt(2).select();

        // Consume all touches so the tabs cannot be switched
        LinearLayout group = (LinearLayout)tabLayout.getChildAt(0);
        // Walks the tab views inside TabLayout's first child, which is cast to LinearLayout; this
        // depends on TabLayout's internal view structure.
        for (int i = 0; i < group.getChildCount(); i++) {
            View tabView = group.getChildAt(i);
            tabView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true marks the event handled, so the tab's own touch and click
                    // handling never runs.
                    return true;
                }
            });
        }
    }

    /**
     * Adapter for the picked-contacts strip; it renders its own contacts copy, which is filled
     * only through updateContacts.
     */
    final class ShareCreditMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<Contact> contacts = new ArrayList<>();
        Context context;

        ShareCreditMemberAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Replaces the copy wholesale and rebinds every visible item, so positions captured by the
         * remove listeners are refreshed.
         */
        public final void updateContacts(ArrayList<Contact> updatedContacts) {
            contacts.clear();
            contacts.addAll(updatedContacts);
            notifyDataSetChanged();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than 5000, which never happens because
            // getItemViewType always returns 5000.
            RecyclerView.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case 5000: {
                    view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                    holder = new SelectedContactViewHolder(view);
                    break;
                }
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SelectedContactViewHolder contactViewHolder = (SelectedContactViewHolder) holder;
            ((ImageView) contactViewHolder.itemView.findViewById(R.id.ivRemoveSelection)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Looks up the contact in the adapter's copy at the captured position and
                    // hands it to the activity's removeContact.
                    removeContact(contacts.get(position));
                }
            });
            contactViewHolder.circularBorder.setBackgroundResource(R.drawable.circular_border_red);
            // The image comes from the activity's selectedContacts at the adapter position, not
            // from the adapter's copy; the two match because updateContacts runs after every
            // change.
            ImageUtil.loadImage(ShareCreditMemberSelectionActivity.this, selectedContacts.get(contactViewHolder.getAdapterPosition()).imageUri, contactViewHolder.contactImage, R.drawable.person);
        }

        @Override
        public final int getItemCount() {
            return contacts.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // A single view type for every position, matching the only case onCreateViewHolder
            // handles.
            return 5000;
        }

        /**
         * Looks up the photo and border views once per inflated item.
         */
        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView contactImage;
            ImageView circularBorder;

            SelectedContactViewHolder(View itemView) {
                super(itemView);
                contactImage = itemView.findViewById(R.id.ivPhoneContactImage);
                circularBorder = itemView.findViewById(R.id.ivContactImageCircularBorder);
            }
        }
    }
}
