package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dial pad's number field. The pad's keys type into it at the caret, so focusing it does not
 * raise the soft keyboard.
 */
public class NumberView extends EditText {

   public NumberView(Context context, AttributeSet attrs) {
      super(context, attrs);
      if (Build.VERSION.SDK_INT >= 21) {
         setShowSoftInputOnFocus(false);
      }
   }

   /**
    * Types the digit at the caret, replacing a selection; without a caret it goes at the end.
    */
   public void insertDigit(String digit) {
      Editable text = getText();
      int start = Math.min(getSelectionStart(), getSelectionEnd());
      int end = Math.max(getSelectionStart(), getSelectionEnd());
      if (start < 0) {
         start = end = text.length();
      }
      text.replace(start, end, digit);
      setSelection(start + digit.length());
   }

   /**
    * Deletes the selection, or else the character before the caret.
    */
   public void removeDigit() {
      Editable text = getText();
      int start = Math.min(getSelectionStart(), getSelectionEnd());
      int end = Math.max(getSelectionStart(), getSelectionEnd());
      if (start < 0) {
         start = end = text.length();
      }
      if (start != end) {
         text.delete(start, end);
      } else if (start > 0) {
         text.delete(start - 1, start);
         start--;
      }
      setSelection(start);
   }
}
