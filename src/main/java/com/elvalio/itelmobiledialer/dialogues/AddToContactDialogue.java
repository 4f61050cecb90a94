/*
 * The number is read once and handed to whichever editor the user picks, through the contacts
 * provider's phone extra. Each button finishes this screen right after starting the editor, so the
 * dialog does not stay behind the editor or come back when it closes.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * Dialog-styled screen for a number that is not a contact (extra "number"): save it as a new
 * contact or add it to an existing one, both in the system contact editor.
 */
public class AddToContactDialogue extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_add_to_contact);
      // A missing extra leaves number null, and the text view then shows nothing.
      final String number = getIntent().getStringExtra("number");

      TextView numberText = findViewById(R.id.tvAddToContactNumber);
      Button createButton = findViewById(R.id.bCreateNewContact);
      Button addButton = findViewById(R.id.bAddToExistingContact);
      numberText.setText(number);

      createButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // ACTION_INSERT on the contacts directory URI asks the system editor for a brand-new
            // contact with the number filled in.
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            startActivity(intent);
            finish();
         }
      });

      addButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // ACTION_INSERT_OR_EDIT with the single-contact item type first lets the user choose
            // an existing contact, or create one, to receive the number.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            startActivity(intent);
            finish();
         }
      });
   }
}
