/*
 * Shows a dialog with day, month and year wheels for choosing one end of a history date range, and
 * writes the chosen day back into the owning HistoryFragment. show() fills the option lists and
 * seeds the wheels from the given calendar. Its listeners keep the day wheel's list matched to the
 * chosen month and year, at 28, 29, 30 or 31 entries. The Yesterday and Today buttons move the
 * wheels through setDate(). On Done, mode 0 updates fragment.startDate and any other mode updates
 * fragment.endDate, each only when start stays at or before end; the fragment then refreshes its
 * labels and search visibility.
 */
package com.elvalio.itelmobiledialer.profile.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.airteltalk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DateRangePicker {
    /**
     * Set by show(); when Done is pressed, 0 edits the start date and any other value edits the
     * end date.
     */
    int mode;
    private Context context;
    HistoryFragment fragment;
    WheelPicker dayPicker;
    WheelPicker monthPicker;
    WheelPicker yearPicker;
    /**
     * Day labels for months of each length, built by populateLists(); index i stands for day i+1,
     * so a wheel position becomes a day of month by adding one.
     */
    List<String> days28;
    List<String> days29;
    List<String> days30;
    List<String> days31;
    /**
     * Index matches Calendar.MONTH (0 is January), so a month wheel position goes straight into
     * Calendar.set.
     */
    List<String> monthNames;
    /**
     * Year labels carry space padding, so every read trims before parsing or comparing.
     */
    List<String> years;

    public DateRangePicker(Context context, HistoryFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Builds and shows the dialog: cal gives the initial day, month and year, and mode picks which
     * end of the range Done edits. The context is cast to Activity to get its layout inflater, so
     * any other Context type throws here.
     */
    public final void show(Calendar cal, int mode) {
        final Dialog dialog = new Dialog(this.context);
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.date_picker_dialog, null);
        dialog.setContentView(layout);
        // Clears the dialog window's default background so the inflated layout's own background is
        // what shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The lists must exist before any wheel receives data below, and they are rebuilt on each
        // call.
        populateLists();
        DateRangePicker.this.mode = mode;

        monthPicker = layout.findViewById(R.id.wheel_picker_month);
        monthPicker.setData(monthNames);
        monthPicker.setSelectedItemPosition(cal.get(Calendar.MONTH));
        monthPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                // Keeps the day index across the list swap and clamps it when the new month is
                // shorter; e.g. day 31 (index 30) moving to April (position 3) becomes index 29,
                // day 30.
                int pos = dayPicker.getCurrentItemPosition();
                // September, April, June and November have 30 days
                if (position == 8 || position == 3 || position == 5 || position == 10) {
                    dayPicker.setData(days30);
                    if (pos > 29) dayPicker.setSelectedItemPosition(29);
                    else
                        dayPicker.setSelectedItemPosition(pos);
                } else if (position == 1) {
                    // February's length depends on the selected year; here a year counts as leap
                    // when its trimmed label is divisible by 4, giving 29 days, and otherwise 28
                    // with the index clamped to 27.
                    final boolean isLeapYear = Integer.parseInt(years.get(yearPicker.getCurrentItemPosition()).trim()) % 4 == 0;
                    if (isLeapYear) {
                        dayPicker.setData(days29);
                        if (pos > 28) dayPicker.setSelectedItemPosition(28);
                        else
                            dayPicker.setSelectedItemPosition(pos);
                    } else {
                        dayPicker.setData(days28);
                        if (pos > 27) dayPicker.setSelectedItemPosition(27);
                        else
                            dayPicker.setSelectedItemPosition(pos);
                    }
                } else {
                    // No clamp is needed because every day list has at most 31 entries, so the
                    // index is at most 30.
                    dayPicker.setData(days31);
                    dayPicker.setSelectedItemPosition(pos);
                }
            }
        });

        dayPicker = layout.findViewById(R.id.wheel_picker_day);
        // Starts with 31 days so any day of the incoming calendar fits; DAY_OF_MONTH minus one
        // gives the zero-based index.
        dayPicker.setData(days31);
        dayPicker.setSelectedItemPosition(cal.get(Calendar.DAY_OF_MONTH) - 1);

        yearPicker = layout.findViewById(R.id.wheel_picker_year);
        yearPicker.setData(years);
        // setDate touches all three wheels and the years list, so it can only run once yearPicker
        // is bound and has its data.
        setDate(cal);
        yearPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {

                // Only February depends on the year. A leap year widens the list to 29 with the
                // index kept; a non-leap year clamps it, e.g. index 28 (Feb 29) becomes 27 (Feb
                // 28).
                final boolean isLeapYear = Integer.parseInt(years.get(position).trim()) % 4 == 0;
                int selectedMonth = monthPicker.getCurrentItemPosition();

                if (selectedMonth == 1) {
                    int pos = dayPicker.getCurrentItemPosition();
                    if (isLeapYear) {
                        dayPicker.setData(days29);
                        dayPicker.setSelectedItemPosition(pos);
                    } else {
                        dayPicker.setData(days28);
                        if (pos > 27) dayPicker.setSelectedItemPosition(27);
                        else
                            dayPicker.setSelectedItemPosition(pos);
                    }
                }
            }
        });

        DatePicker datePicker = layout.findViewById(R.id.datePicker);
        // Only the calendar view of this platform picker is turned off; the date read on Done
        // comes from the three wheels.
        datePicker.setCalendarViewShown(false);

        dialog.show();
        Button yesterdayButton = layout.findViewById(R.id.btn_yesterday);

        yesterdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starts from the current moment, and Calendar.add rolls across month and year
                // boundaries, e.g. the 1st of March gives the last day of February.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, -1);
                setDate(c);
            }
        });
        Button todayButton = layout.findViewById(R.id.btn_today);
        todayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                setDate(c);
            }
        });

        Button doneButton = layout.findViewById(R.id.done_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before validation, so a rejected date leaves only a toast and
                // no change to the fragment.
                dialog.dismiss();
                Calendar.getInstance().getTimeInMillis();
                Calendar calendar = Calendar.getInstance();
                // Assembles the chosen date from wheel positions: year from the trimmed label,
                // month position as is, day position plus one.
                calendar.set(Calendar.YEAR, Integer.parseInt(years.get(yearPicker.getCurrentItemPosition()).trim()));
                calendar.set(Calendar.MONTH, monthPicker.getCurrentItemPosition());
                calendar.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentItemPosition() + 1);
                // Mode 1 builds the candidate at 23:59 and other modes at midnight, so an end day
                // equal to the start day compares later than the start's 00:00 and passes.
                if (mode == 1) {
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }

                if (mode == 0) {
                    // A start later than the current end is refused and the fragment is left
                    // untouched; an equal value passes because compareTo returns 0.
                    if (calendar.compareTo(fragment.endDate) > 0) {
                        Toast.makeText(fragment.getActivity(), "Start date cannot be after end date", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Writes the fields into the fragment's existing Calendar rather than
                        // replacing it, normalised to 00:00:00.000.
                        fragment.startDate.set(Calendar.YEAR, Integer.parseInt(years.get(yearPicker.getCurrentItemPosition()).trim()));
                        fragment.startDate.set(Calendar.MONTH, monthPicker.getCurrentItemPosition());
                        fragment.startDate.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentItemPosition() + 1);
                        fragment.startDate.set(Calendar.HOUR_OF_DAY, 0);
                        fragment.startDate.set(Calendar.MINUTE, 0);
                        fragment.startDate.set(Calendar.SECOND, 0);
                        fragment.startDate.set(Calendar.MILLISECOND, 0);
                        fragment.updateDateLabels();
                        fragment.setSearchVisibility(View.VISIBLE);
                    }
                } else if (calendar.compareTo(fragment.startDate) < 0) {
                    Toast.makeText(fragment.getActivity(), "End  date cannot be before start date", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The end is stored at 23:59:59.000, so it lies after every earlier moment of
                    // the chosen day.
                    fragment.endDate.set(Calendar.YEAR, Integer.parseInt(years.get(yearPicker.getCurrentItemPosition()).trim()));
                    fragment.endDate.set(Calendar.MONTH, monthPicker.getCurrentItemPosition());
                    fragment.endDate.set(Calendar.DAY_OF_MONTH, dayPicker.getCurrentItemPosition() + 1);
                    fragment.endDate.set(Calendar.HOUR_OF_DAY, 23);
                    fragment.endDate.set(Calendar.MINUTE, 59);
                    fragment.endDate.set(Calendar.SECOND, 59);
                    fragment.endDate.set(Calendar.MILLISECOND, 0);
                    fragment.updateDateLabels();
                    fragment.setSearchVisibility(View.VISIBLE);
                }

                Log.d("DatePicker", "Selected date: " + calendar.getTime());

            }
        });
    }

    /**
     * Rebuilds every option list. Days are zero-padded to two digits, e.g. "    07    ", and, like
     * years, have four spaces on each side.
     */
    private void populateLists() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        monthNames = new ArrayList<>();
        monthNames.add("January");
        monthNames.add("February");
        monthNames.add("March");
        monthNames.add("April");
        monthNames.add("May");
        monthNames.add("June");
        monthNames.add("July");
        monthNames.add("August");
        monthNames.add("September");
        monthNames.add("October");
        monthNames.add("November");
        monthNames.add("December");

        days28 = new ArrayList<>();
        for (int i = 1; i <= 28; i++) {
            if (i < 10) days28.add("    0" + i + "    ");
            else days28.add("    " + i + "    ");
        }

        days29 = new ArrayList<>();
        for (int i = 1; i <= 29; i++) {
            if (i < 10) days29.add("    0" + i + "    ");
            else days29.add("    " + i + "    ");
        }

        days30 = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            if (i < 10) days30.add("    0" + i + "    ");
            else days30.add("    " + i + "    ");
        }

        days31 = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            if (i < 10) days31.add("    0" + i + "    ");
            else days31.add("    " + i + "    ");
        }

        years = new ArrayList<>();
        // Covers the current year and the ten before it, oldest first, giving 11 entries; a year
        // outside this span cannot be chosen.
        for (int i = year - 10; i <= calendar.get(Calendar.YEAR); i++) {
            years.add("    " + i + "    ");
        }
    }

    /**
     * Moves all three wheels to cal's date. The day index is applied to whatever day list is
     * current. The year is found by matching trimmed labels against cal's year; with no match pos
     * stays -1 and the year wheel keeps its position.
     */
    final void setDate(Calendar cal){
        dayPicker.setSelectedItemPosition(cal.get(Calendar.DAY_OF_MONTH) - 1);
        monthPicker.setSelectedItemPosition(cal.get(Calendar.MONTH));
        int year = cal.get(Calendar.YEAR);
        int pos = -1;
        for (int i = 0; i < years.size(); i++) {
            if (years.get(i).trim().equalsIgnoreCase(String.valueOf(year))) {
                pos = i;
                break;
            }
        }

        if(pos != -1){
            yearPicker.setSelectedItemPosition(pos);
        }
    }
}
