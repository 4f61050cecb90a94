package com.elvalio.itelmobiledialer.ims;

import java.util.ArrayList;

/**
 * Implemented by the activity that hosts the chat fragments: a picked or imported file and the
 * numbers picked in the contact picker are handed back through it to the open chat.
 */
public interface MessageCallbacks {
   void onFileChosen(int requestCode, String filePath);

   void setSelectedNumbers(ArrayList<String> selectedNumbers);
}
