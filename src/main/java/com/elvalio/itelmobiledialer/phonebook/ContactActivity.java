/*
 * Hosts one contact detail fragment. On a fresh start it reads a lookup key and a contact id from
 * the launching intent, builds a ContactFragment from them plus an integer extra, and puts it in
 * the container view. If either of the two required extras is missing, the activity closes at
 * once. The action bar is transparent with no title, and its up button returns to the parent
 * activity in the same task.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ContactActivity extends BaseActivity {

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // "#00000000" is ARGB with zero alpha, so the bar is fully transparent and the layout
        // shows through it.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // After recreation the fragment manager restores the fragment it already holds, so the
        // fragment is only built when there is no saved state.
        if (savedInstanceState == null) {
            final Intent starterIntent = getIntent();

            // Both keys must be present, so the 0 defaults below never stand in for a missing key
            // or id. Only the "Random number" extra can fall back to 0.
            if (starterIntent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey") &&
                    starterIntent.hasExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId")
                    ) {
                final ContactFragment contactFragment = ContactFragment.newInstance(
                        starterIntent.getStringExtra(
                                "com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey"
                        ),
                        starterIntent.getLongExtra(
                                "com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId",
                                0L
                        ),
                        starterIntent.getIntExtra("Random number", 0)
                );

                getSupportFragmentManager().beginTransaction().
                        replace(R.id.container, contactFragment).
                        commit();
            } else {
                // Without both identifiers there is nothing to show, so the screen closes instead
                // of staying empty.
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty and only the up
        // affordance is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }


}
