/*
 * Shows a user's subscribed packages in a RecyclerView as one card each, or as a single
 * placeholder row while the list is empty. The list passed in is held by reference, so a caller
 * that changes it in place and calls notifyDataSetChanged sees the change here. The caller sets
 * loading, which only changes the placeholder text. Each bind clears the recycled card first and
 * then fills only the fields that have values. A package image is fetched through Glide and shown
 * only if the card still belongs to that package when the bitmap arrives.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class PackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read only when the list is empty: true shows the loading text and false shows the not-found
     * text.
     */
    boolean loading = false;
    private ArrayList<PackageInfo> packages;
    Context context;

    /**
     * A new SimpleDateFormat is built on each call and uses the default time zone. With a UTC
     * zone, 86400000 gives "02/01/1970".
     */
    private static String formatDate(long millis) {
        Date dateTime = new Date(millis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return simpleDateFormat.format(dateTime);

    }

    public PackagesAdapter(Context context, ArrayList<PackageInfo> packages) {
        super();
        this.context = context;
        this.packages = packages;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 1 comes from getItemViewType only when the list is empty. Every other type gets a
        // package card.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
            viewHolder = new EmptyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscribed_package_item, parent, false);
            viewHolder = new PackageViewHolder(itemView);
        }

        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tests the list size, not the holder type, under the same condition getItemViewType uses,
        // so each cast below matches the holder built for that position.
        if (this.packages.size() == 0) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            if (loading) {
                emptyHolder.emptyDescriptionText.setText("Loading Data...");
            } else {
                emptyHolder.emptyDescriptionText.setText("No item Found");
            }
        } else {
            final PackageViewHolder packHolder = (PackageViewHolder) holder;
            final PackageInfo packageInfo = this.packages.get(position);
            // Cleared first, as a recycled holder still shows the package bound to it before. The
            // tag drops an image still loading for that package when it arrives.
            packHolder.titleText.setText("");
            packHolder.validityText.setText("");
            packHolder.minutesLeftText.setText("");
            packHolder.minsLeftText.setText("");
            packHolder.validTillDaysText.setText("");
            packHolder.subtitleText.setText("");
            packHolder.imageView.setImageDrawable(null);
            packHolder.imageView.setTag(packageInfo);

            if (packageInfo.name != null && packageInfo.name.length() != 0) {
                packHolder.titleText.setText(packageInfo.name);
            }
            // The range is shown only if both the validity and the amount are present. Each is
            // parsed as epoch milliseconds, and a non-numeric value throws NumberFormatException
            // from Long.parseLong.
            if (packageInfo.validity != null && packageInfo.validity.length() != 0 && packageInfo.amount != null && packageInfo.amount.length() != 0) {
                packHolder.validityText.setText("(" + formatDate(Long.parseLong(packageInfo.validity)) + " - " + formatDate(Long.parseLong(packageInfo.amount)) + ")");
            }
            // Duration must not be null, because trim() is called on it. Surrounding spaces and
            // case are ignored, so " 1 " counts as "1".
            if (packageInfo.duration.trim().equalsIgnoreCase("1")) {
                if (packageInfo.quota != null && packageInfo.quota.length() != 0) {
                    // Keeps at most two decimals and drops trailing zeros: a quota of "7.0" shows
                    // "7" and "12.3456" shows "12.35".
                    DecimalFormat decimalFormat = new DecimalFormat("##.##");
                    double minutes = Double.parseDouble(packageInfo.quota);
                    packHolder.minutesLeftText.setText(decimalFormat.format(minutes));
                    packHolder.minsLeftText.setText(context.getString(R.string.credit_left));
                }
            } else {
                if (packageInfo.duration.trim().equalsIgnoreCase("3")) {

                    packHolder.minutesLeftText.setText("Unlimited");
                    packHolder.minsLeftText.setText(context.getString(R.string.mins_left));
                } else if (packageInfo.extra != null && packageInfo.extra.length() != 0) {
                    // Keeps only the digits, so "120 mins" shows "120".
                    packHolder.minutesLeftText.setText(packageInfo.extra.replaceAll("\\D+", ""));
                    packHolder.minsLeftText.setText(context.getString(R.string.mins_left));
                }
            }


            if (packageInfo.usage != null && packageInfo.usage.length() != 0) {
                packHolder.validTillDaysText.setText(packageInfo.usage + this.context.getString(R.string.days));
            }
            if (packageInfo.description != null && packageInfo.description.length() != 0) {
                packHolder.subtitleText.setText(packageInfo.description);
            }
            if (packageInfo.expiry != null && packageInfo.expiry.length() != 0) {
                // The trimmed expiry value is used as the image source. Nothing is loaded when it
                // is empty, so the image cleared above stays blank.
                Glide.with(this.context).load(packageInfo.expiry.trim()).asBitmap().into(new SimpleTarget() {
                    @Override
                    public final void onResourceReady(Object resource, GlideAnimation transition) {
                        Bitmap bitmap = (Bitmap) resource;
                        // Compares by identity with the package captured for this bind, not by
                        // equals.
                        if (packHolder.imageView.getTag() == packageInfo) {
                            packHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }


        }

    }

    // A single placeholder row is shown while the list is empty
    @Override
    public final int getItemCount() {
        return this.packages.size() == 0 ? 1 : this.packages.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // 1 is the placeholder type and 2 is the package card type; onCreateViewHolder depends on
        // these codes.
        return this.packages.size() == 0 ? 1 : 2;
    }

    /**
     * Looks up the card's views once per inflated layout so each bind can reuse them.
     */
    public final class PackageViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView validityText;
        public TextView minutesLeftText;
        public TextView minsLeftText;
        public TextView subtitleText;
        public ImageView imageView;
        public TextView validTillDaysText;

        public PackageViewHolder(View v) {
            super(v);
            this.titleText = v.findViewById(R.id.textview_title);
            this.validityText = v.findViewById(R.id.textview_validity);
            this.minutesLeftText = v.findViewById(R.id.textview_minutes_left);
            this.minsLeftText = v.findViewById(R.id.textview_mins_left);
            this.subtitleText = v.findViewById(R.id.textview_subtitle);
            this.imageView = v.findViewById(R.id.imageView);
            this.validTillDaysText = v.findViewById(R.id.textview_valid_till_days);
        }
    }

    /**
     * Holds the single text view of the placeholder row.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public TextView emptyDescriptionText;

        public EmptyViewHolder(View v) {
            super(v);
            this.emptyDescriptionText = v.findViewById(R.id.empty_description);

        }


    }
}
