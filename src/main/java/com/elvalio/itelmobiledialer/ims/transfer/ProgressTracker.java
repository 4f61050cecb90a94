/*
 * Keeps the latest progress text for each transfer key in static maps, so a text view bound later,
 * for example after a list row is recreated, shows the current value at once. updateProgress
 * records each new value and pushes it to whatever text view or progress bar is registered under
 * that key.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

public final class ProgressTracker {
    public static HashMap<String, String> progressValues = new HashMap<>();
    public static HashMap<String, TextView> textViews = new HashMap<>();

    public static HashMap<String, ProgressBar> progressBars = new HashMap<>();

    public static void bindTextView(TextView textView, String key) {
        textViews.remove(key);
        textViews.put(key, textView);

        // A key with no recorded progress shows "0%" until the first update arrives.
        if (progressValues.containsKey(key)) {
            textView.setText(progressValues.get(key));
            Log.e("setting", "callerID" + key + " perc: " + progressValues.get(key) + "  " + textView.hashCode());
        } else {
            textView.setText("0%");
        }

    }

    public static void updateProgress(String callerId, String perc) {
        progressValues.put(callerId, perc);

        TextView tv = textViews.get(callerId);
        if (tv != null)
            tv.setText(perc);

        ProgressBar pb = progressBars.get(callerId);
        if (pb != null) {
            // The percent sign is stripped before parsing, so "42%" sets 42 and the bare "0" from
            // a zero total also parses; any other text makes parseInt throw.
            pb.setProgress(Integer.parseInt(perc.replaceAll("%", "").trim()));
        }
    }
}
