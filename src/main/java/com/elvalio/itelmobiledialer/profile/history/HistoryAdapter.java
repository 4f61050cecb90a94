/*
 * Feeds a RecyclerView with history rows for whichever data set the tab field selects, and shows
 * one placeholder row when that set is empty. getItemCount and getItemViewType both branch on tab
 * and list size. onCreateViewHolder maps view type 1 to EmptyHolder and every other type to
 * HistoryItemHolder, and onBindViewHolder casts to match. HistoryItemHolder.bind reads the current
 * tab's list and formats stored millisecond timestamps as H:MM:SS  DD/MM/YYYY, while EmptyHolder
 * picks a message from the loading flag.
 */
package com.elvalio.itelmobiledialer.profile.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airteltalk.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists one of four data sets chosen by tab: 3 payment entries, 4 share entries, 5 outgoing calls
 * and 6 SMS (share entries). An empty selected set shows a single placeholder row instead.
 */
public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The lists are read on every call. The constructor sets only usageEntries and callEntries, so
     * outgoingCalls and smsEntries must be assigned before tab becomes 5 or 6.
     */
    ArrayList<PaymentEntry> usageEntries;
    ArrayList<ShareEntry> callEntries;
    ArrayList<OutgoingCall> outgoingCalls;
    /**
     * Typed as Object, but bind casts each element to ShareEntry.
     */
    ArrayList<Object> smsEntries;
    private ArrayList<Object> items;
    private Context context;
    /**
     * Holds color resource ids, not color values; bind resolves one through getResources and
     * cycles through them by position.
     */
    private ArrayList<Integer> colors;

    int tab;
    /**
     * Read only by EmptyHolder to choose between the loading and not-found messages.
     */
    boolean loading = false;

    public HistoryAdapter(Context context, ArrayList<Object> items, ArrayList<PaymentEntry> usageEntries, ArrayList<ShareEntry> callEntries) {
        this.items = items;
        this.context = context;
        // Starts on the payment list.
        this.tab = 3;//current view
        this.usageEntries = usageEntries;
        this.callEntries = callEntries;

        colors = new ArrayList<>();
        colors.add(R.color.airtel_red);
        colors.add(R.color.airtelGolden);
        colors.add(R.color.airtelGreen);
        colors.add(R.color.airtelCyan);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Log.d("HistoryAdapter", "creating viewholder  type: " + type);
        RecyclerView.ViewHolder holder;
        // View type 1 is the placeholder. Types 3 to 6 all use the history item layout.
        if (type == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_empty_description, parent, false);
            holder = new EmptyHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_history_item, parent, false);
            holder = new HistoryItemHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class must match what onCreateViewHolder built for the view type. A
        // non-empty list gets HistoryItemHolder; an empty one has a single row at position 0,
        // which gets EmptyHolder.
        if (tab == 3) {
            if (usageEntries.size() != 0) {
                ((HistoryItemHolder) holder).bind(position);
            } else {
                ((EmptyHolder) holder).bindEmpty();
            }
        } else if (tab == 4) {
            if (callEntries.size() != 0) {
                ((HistoryItemHolder) holder).bind(position);
            } else {
                ((EmptyHolder) holder).bindEmpty();
            }
        } else if (getItemViewType(position) != 1) {
            ((HistoryItemHolder) holder).bind(position);
        } else {
            ((EmptyHolder) holder).bindEmpty();
        }

    }

    @Override
    public int getItemCount() {
        Log.d("HistoryAdapter", "getting item countcurrent view: " + tab);
        if (tab == 3) {
            // An empty list still reports one row so the placeholder appears; e.g. 0 entries give
            // 1 and 5 entries give 5.
            return usageEntries.size() == 0 ? 1 : usageEntries.size();
        } else if (tab == 4) {
            return callEntries.size() == 0 ? 1 : callEntries.size();
        } else if (tab == 5) {
            return outgoingCalls.size() == 0 ? 1 : outgoingCalls.size();
        } else if (tab == 6) {
            return smsEntries.size() == 0 ? 1 : smsEntries.size();
        }
        // Any other tab shows only the placeholder.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        Log.d("HistoryAdapter", "getting item view type" + position);

        // Every row of a tab shares one type, so position is never consulted; type 1 means the
        // selected list is empty.
        if (tab == 3) {
            return usageEntries.size() != 0 ? 3 : 1;
        } else if (tab == 4) {
            return callEntries.size() != 0 ? 4 : 1;
        } else if (tab == 5) {
            return outgoingCalls.size() != 0 ? 5 : 1;
        } else if (tab == 6) {
            return smsEntries.size() != 0 ? 6 : 1;
        }
        return 1;
    }

    public final class HistoryItemHolder extends RecyclerView.ViewHolder {
        public TextView numberText, infoText, timeText, dateTimeText, rateText, minutesText;
        public RelativeLayout historyView;
        private RelativeLayout sideView;
        private ImageView typeImage;

        public HistoryItemHolder(View view) {
            super(view);
            this.numberText = view.findViewById(R.id.number);
            this.timeText = view.findViewById(R.id.time);
            this.rateText = view.findViewById(R.id.rate);
            this.minutesText = view.findViewById(R.id.minutes);
            this.infoText = view.findViewById(R.id.info);
            this.historyView = view.findViewById(R.id.relativeLayoutHistoryView);
            this.dateTimeText = view.findViewById(R.id.date_time);
            this.sideView = view.findViewById(R.id.side_view);
            this.typeImage = view.findViewById(R.id.image_view_type);
        }

        /**
         * Fills the row from the list chosen by tab; position indexes that list directly and also
         * picks the side bar color.
         */
        public final void bind(int position) {
            Log.d("HistoryAdapter", "binding view position: " + position);
            if (tab == 3) {
                // payment history
                final PaymentEntry t = usageEntries.get(position);
                this.numberText.setText(t.description);
                this.timeText.setText(t.title);

                // The stored amount is read as epoch milliseconds and shown in the default time
                // zone. The hour is not padded, so 9:05:07 on 3 April shows as "9:05:07
                // 03/04/YYYY".
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(t.amount);

                this.minutesText.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + padTwoDigits(c.get(Calendar.MINUTE)) + ":"
                        + padTwoDigits(c.get(Calendar.SECOND)) + "  "
                        + padTwoDigits(c.get(Calendar.DATE)) + "/" + formatMonth(c.get(Calendar.MONTH)) + "/" + c.get(Calendar.YEAR));
                this.infoText.setText("");
                this.typeImage.setVisibility(View.GONE);

            } else if (tab == 5) {
                OutgoingCall o = outgoingCalls.get(position);
                this.numberText.setText(o.number);
                this.timeText.setText(o.date + " " + o.time);
                this.minutesText.setText(o.durationText);
                this.rateText.setText(o.callCharge);
                this.infoText.setText(o.callStatus);
                this.typeImage.setVisibility(View.GONE);

            } else if (tab == 4 || tab == 6) {
                // credit/package shares, or SMS
                ShareEntry s = tab == 4 ? callEntries.get(position) : (ShareEntry) smsEntries.get(position);
                this.numberText.setText(s.remarks);
                this.timeText.setText(s.label);
                this.minutesText.setText(s.phoneNumber);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(s.shareAmount);
                this.infoText.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + padTwoDigits(c.get(Calendar.MINUTE)) + ":" + padTwoDigits(c.get(Calendar.SECOND))
                        + "  " + padTwoDigits(c.get(Calendar.DATE)) + "/" + formatMonth(c.get(Calendar.MONTH)) + "/" + c.get(Calendar.YEAR));

                typeImage.setVisibility(View.VISIBLE);
                // Direction 3 shows the incoming icon and 4 the missed icon; any other value hides
                // the icon.
                if (s.direction == 3)
                    this.typeImage.setImageResource(R.drawable.ic_calls_incoming);
                else if (s.direction == 4)
                    this.typeImage.setImageResource(R.drawable.ic_calls_miss);
                else
                    typeImage.setVisibility(View.GONE);
            }


            // Set on every bind because holders are recycled across rows and tabs and may carry
            // visibility left by an earlier row.
            this.historyView.setVisibility(View.VISIBLE);
            this.dateTimeText.setVisibility(View.GONE);

            // Cycles the four colors by position modulo 4: positions 0 and 4 get the first color,
            // 1 and 5 the second, and so on.
            this.sideView.setBackgroundColor(context.getResources().getColor(colors.get(position % colors.size()))); // side bar

        }

        /**
         * Turns Calendar's zero-based month into a two-digit number, e.g. 0 becomes "01" and 11
         * becomes "12".
         */
        private String formatMonth(int month) {
            month++;
            String mon;
            if (month < 10) mon = "0" + month;
            else mon = month + "";
            return mon;
        }

        /**
         * Pads 0 to 9 with a leading zero, e.g. 7 becomes "07"; values of 10 or more pass through
         * unchanged.
         */
        private String padTwoDigits(int input) {
            return (input < 10) ? "0" + input : input + "";
        }
    }

    public final class EmptyHolder extends RecyclerView.ViewHolder {
        public TextView descriptionText;

        public EmptyHolder(View view) {
            super(view);
            this.descriptionText = view.findViewById(R.id.empty_description);
        }

        public final void bindEmpty() {
            // The same placeholder serves every tab; only the loading flag decides its text.
            if (loading) {
                this.descriptionText.setText("Loading Data...");
            } else {
                this.descriptionText.setText("No item Found");
            }
        }
    }
}
