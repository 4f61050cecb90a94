/*
 * Shows CountryCodes.countries in a ListView through an ArrayAdapter, narrows the rows as the user
 * types in the search field, and finishes with the tapped country as the result. Search goes
 * through the adapter's own filter, so the rows and their positions always come from the adapter
 * rather than the full static list.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.airteltalk.R;

/**
 * Picks a country from a searchable list. Started for a result; it returns RESULT_OK with the
 * picked Country as the Parcelable extra "KEY_COUNTRY", or RESULT_CANCELED on Back.
 */
public class CountrySelectionActivity extends BaseActivity {

   private ArrayAdapter<Country> adapter;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_country_selection);
      setTitle(R.string.pick_a_country);

      ListView list = findViewById(R.id.country_list);
      // Each row's text comes from Country.toString, so search matches the name and the "(+code)"
      // part alike.
      adapter = new ArrayAdapter<Country>(this, android.R.layout.simple_list_item_1, CountryCodes.countries);
      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent data = new Intent();
            // getItem reads the adapter's current, possibly filtered rows, so after a search the
            // tapped position still yields the country shown there. Country being Parcelable is
            // what lets it travel as this extra.
            data.putExtra("KEY_COUNTRY", adapter.getItem(position));
            setResult(RESULT_OK, data);
            finish();
         }
      });

      EditText search = findViewById(R.id.country_search);
      search.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change runs the filter asynchronously with the whole current text; clearing the
            // field brings back the full list.
            adapter.getFilter().filter(s);
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });
   }
}
