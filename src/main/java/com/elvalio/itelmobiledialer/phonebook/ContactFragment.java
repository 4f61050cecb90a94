/*
 * Shows one phone-book contact found by its lookup key and contact id. onCreateView queries the
 * contacts provider for the display name and the contact's numbers, without repeats. It shows the
 * name, or the first number when there is none. It loads the photo through ContactPhotoLoader,
 * falling back to a coloured circle with an initial. It lists the numbers so that tapping one
 * starts a call through IntentUtil. Every lookup runs again each time the view is created.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.helper.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * One phone-book contact: photo (or the name's initial on the circle of the given colour index),
 * name and numbers. Tapping a number calls it through the app.
 */
public final class ContactFragment extends Fragment {

   /**
    * Circle backgrounds for the initial; randomNumber picks one modulo this array's length, which
    * is 11.
    */
   private static final int[] portraitBackgrounds = {
         R.drawable.background_portrait_circle,
         R.drawable.background_portrait_circle_blue,
         R.drawable.background_portrait_circle_brightpink,
         R.drawable.background_portrait_circle_cyan,
         R.drawable.background_portrait_circle_megenta,
         R.drawable.background_portrait_circle_orange,
         R.drawable.background_portrait_circle_red,
         R.drawable.background_portrait_circle_springgreen,
         R.drawable.background_portrait_circle_violet,
         R.drawable.background_portrait_circle_yellow,
         R.drawable.background_portrait_circle_azure};

   private String lookupKey;
   private long contactId;
   private int randomNumber;

   /**
    * onCreate reads these arguments back, so a fragment made any other way has null arguments and
    * fails there.
    */
   public static ContactFragment newInstance(String lookupKey, long contactId, int randomNumber) {
      ContactFragment fragment = new ContactFragment();
      Bundle args = new Bundle();
      args.putString("lookupKey", lookupKey);
      args.putLong("contactId", contactId);
      args.putInt("randomNumber", randomNumber);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      lookupKey = getArguments().getString("lookupKey");
      contactId = getArguments().getLong("contactId");
      randomNumber = getArguments().getInt("randomNumber");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
      TextView portraitText = rootView.findViewById(R.id.portraitTxt);
      ImageView portraitImage = rootView.findViewById(R.id.portrait);
      TextView nameText = rootView.findViewById(R.id.contactNameTxt);
      ListView numberList = rootView.findViewById(R.id.lvContactNumbers);

      String name = "";
      // The name is looked up by lookup key; a missing row or a null name leaves it empty.
      Cursor contact = getActivity().getContentResolver().query(
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
            new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
      if (contact != null) {
         if (contact.moveToFirst() && contact.getString(0) != null) {
            name = contact.getString(0);
         }
         contact.close();
      }

      final ArrayList<String> numbers = new ArrayList<>();
      // Numbers are matched by contact id, not lookup key, so both arguments must describe the
      // same contact.
      Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
      if (phones != null) {
         while (phones.moveToNext()) {
            // Removes exact duplicates only: "+1 555-0100" and "+15550100" both stay, unlike under
            // PhoneNumber.equals.
            if (!numbers.contains(phones.getString(0))) {
               numbers.add(phones.getString(0));
            }
         }
         phones.close();
      }

      // With no name the first number stands in; with neither, the title is empty.
      nameText.setText(name.length() > 0 ? name : (numbers.isEmpty() ? "" : numbers.get(0)));

      Bitmap photo = null;
      // A null stream and bytes BitmapFactory cannot decode both end in the initial circle.
      InputStream photoStream = ContactPhotoLoader.openDisplayPhoto(getActivity(), contactId);
      if (photoStream != null) {
         photo = BitmapFactory.decodeStream(photoStream);
         try {
            photoStream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      if (photo != null) {
         portraitImage.setImageBitmap(photo);
         portraitImage.setVisibility(View.VISIBLE);
         portraitText.setVisibility(View.GONE);
      } else {
         // A leading "+" is skipped, as on the other contact screens.
         String initial = nameText.getText().toString();
         // A lone "+" is kept, so the circle then shows "+".
         if (initial.startsWith("+") && initial.length() > 1) {
            initial = initial.substring(1);
         }
         // Example: "emma" shows "E" and "+15550100" shows "1".
         portraitText.setText(initial.length() > 0 ? initial.substring(0, 1).toUpperCase() : "");
         // Math.abs keeps negative values in range: -14 gives 14 % 11 = 3, the cyan circle.
         portraitText.setBackgroundResource(portraitBackgrounds[Math.abs(randomNumber) % portraitBackgrounds.length]);
         portraitText.setVisibility(View.VISIBLE);
         portraitImage.setVisibility(View.GONE);
      }

      // The adapter shows the same list the click handler indexes, so a row's position maps
      // straight to its number.
      numberList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, numbers));
      numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The number is dialled as stored, formatting included.
            IntentUtil.startCall(getActivity(), numbers.get(position));
         }
      });
      return rootView;
   }
}
