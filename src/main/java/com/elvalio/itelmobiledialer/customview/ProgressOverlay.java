package com.elvalio.itelmobiledialer.customview;

import android.view.View;

import com.airteltalk.R;

/**
 * Shows and hides the loading animation (R.id.progressBar) of a page while its request runs.
 * Call it on the UI thread.
 */
public final class ProgressOverlay {
   private final View progressBar;

   public ProgressOverlay(View root) {
      progressBar = root.findViewById(R.id.progressBar);
   }

   public void show() {
      if (progressBar != null) {
         progressBar.setVisibility(View.VISIBLE);
      }
   }

   public void hide() {
      if (progressBar != null) {
         progressBar.setVisibility(View.GONE);
      }
   }
}
