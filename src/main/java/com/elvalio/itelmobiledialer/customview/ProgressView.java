package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The small spinning wheel of the rate popup, shown while the per-minute rate is fetched.
 */
public class ProgressView extends ProgressBar {

   public ProgressView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setIndeterminate(true);
   }
}
