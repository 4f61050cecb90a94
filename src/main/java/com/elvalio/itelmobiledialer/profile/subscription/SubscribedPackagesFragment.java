/*
 * Builds the account tab: the user's phone number, a presence toggle, and the list of subscribed
 * packages. On creation it shows the packages cached in the database, then refresh asks a
 * BundleSubscriptionClient for the current list. The list it hands over is the same static list
 * the adapter displays, with this fragment as the listener. The onStatus2 and onStatusMessage2
 * callbacks post their UI work to the main looper. They hide the progress overlay and report
 * failures in a dialog. On status 41 they also save the list to the database and choose between
 * the account and empty containers.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.ProgressOverlay;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.util.ArrayList;

public final class SubscribedPackagesFragment extends Fragment implements ProfileListener {
    /**
     * Static, so every instance of this fragment shares it, and the adapter and client hold this
     * same object. It must be changed in place, with clear and add, and never reassigned, or they
     * would keep showing or filling the old list.
     */
    static ArrayList<PackageInfo> packages = new ArrayList<>();
    RecyclerView recyclerView;
    ImageButton statusButton;
    TextView statusText;
    TextView phoneNumberText;
    RelativeLayout accountContainer;
    RelativeLayout emptyContainer;
    private Button buyButton;
    PackagesAdapter adapter;
    View rootView;
    SharedPreferences preferences;
    ProgressOverlay loadingHelper;
    private BundleSubscriptionClient presenter;
    private String profileUsername;
    private String profilePassword;
    private Handler handler;
    /**
     * Holds the last dialog built by either callback. Each dialog's button dismisses whatever this
     * field holds when it is clicked.
     */
    Dialog dialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        this.handler = new Handler();
        // The "presence_status" key in this preferences file stores the state of the toggle.
        this.preferences = this.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The host activity must be a MyProfileActivity, otherwise these casts throw
        // ClassCastException. Its username and registrationId are passed to the client as
        // credentials.
        this.profileUsername = ((MyProfileActivity)this.getActivity()).username;
        this.profilePassword = ((MyProfileActivity)this.getActivity()).registrationId;
        this.phoneNumberText = this.rootView.findViewById(R.id.tvMyPhoneNumber);
        this.statusText = this.rootView.findViewById(R.id.tvOnlineOfflineStatus);
        this.statusButton = this.rootView.findViewById(R.id.ibOnlineOfflineStatus);
        this.accountContainer = this.rootView.findViewById(R.id.rl_container_my_account);
        this.emptyContainer = this.rootView.findViewById(R.id.rl_container_my_account_empty);
        this.buyButton = this.rootView.findViewById(R.id.buttonBuy);
        this.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((MyProfileActivity)getActivity()).tabLayout.getTabAt(1).select();
            }
        });
        this.recyclerView = this.rootView.findViewById(R.id.recycler_view_purchased_packages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Must come before loadPackagesFromDatabase and refresh, because both call the adapter;
        // they would throw NullPointerException if it did not exist yet.
        this.adapter = new PackagesAdapter(this.getActivity(), packages);
        this.loadingHelper = new ProgressOverlay(this.rootView);
        this.recyclerView.setAdapter(this.adapter);
        this.loadPackagesFromDatabase();
        // Reads the phone number from PreferenceStore, where a missing value gives an empty
        // string.
        String phoneNumber = PhoneNumberFormatter.format(PreferenceStore.getString("username", ""));
        this.phoneNumberText.setText(phoneNumber);
        // Any stored value other than "offline", including a missing one (the default
        // "available"), shows the user as online.
        if(this.preferences.getString("presence_status", "available").equals("offline")) {
            this.statusButton.setSelected(false);
            this.statusText.setText(this.getString(R.string.offline));
        } else {
            this.statusButton.setSelected(true);
            this.statusText.setText(this.getString(R.string.online));
        }

        this.statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if(statusButton.isSelected()) {
                    statusButton.setSelected(false);
                    statusText.setText(getString(R.string.offline));
                    // commit writes synchronously, so the new status is stored before the
                    // broadcast goes out. Receivers match on the action, and the "changestatus"
                    // extra carries an empty value.
                    preferences.edit().putString("presence_status", "offline").commit();
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("changestatus", "");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } else {
                    statusButton.setSelected(true);
                    statusText.setText(getString(R.string.online));
                    preferences.edit().putString("presence_status", "available").commit();
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("changestatus", "");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }

            }
        });
        this.refresh();
        // Hides the host's purchase button while this tab is shown.
        this.getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        return this.rootView;
    }

    /**
     * Copies the cached rows into the shared list one by one, so the adapter's reference stays
     * valid.
     */
    private void loadPackagesFromDatabase() {
        packages.clear();
        ArrayList<PackageInfo> list = DataHelper.getInstance(this.getActivity()).getSubscribedPackages();

        for(int i = 0; i < list.size(); ++i) {
            packages.add(list.get(i));
        }

        this.adapter.notifyDataSetChanged();
    }

    public final void refresh() {
        // Marks loading so an empty list shows "Loading Data..." until a status callback clears
        // the flag.
        this.adapter.loading = true;
        this.adapter.notifyDataSetChanged();
        // Builds a new client on each refresh, passing the shared list and this fragment as the
        // listener for its status callbacks.
        this.presenter = new BundleSubscriptionClient(this.getActivity(), this.handler, this.profileUsername, this.profilePassword, packages, this);
        this.presenter.loadSubscribedPackages();
        this.loadingHelper.show();
    }

    @Override
    public final void onStatus2(int status) {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public final void run() {
                loadingHelper.hide();
            }
        }, 50L);
        // Statuses 3, 4, 6 and 33 are failures; only 4 opens a dialog here, and the others are
        // only logged. 41 is success, and any other status only reaches the cleanup after the
        // switch.
        switch(status) {
            case 3:
                Log.e("PurchaseFragment", "Validation Failure");
                break;
            case 4:
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public final void run() {
                        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create(getActivity());
                        // Cannot be cancelled by back or outside touch, so it closes only through
                        // its button.
                        dialogBuilder.cancelable = false;
                        dialogBuilder.message = "Retrieving subscribed packages list failed. Please check your internet connection";
                        dialogBuilder.type = DialogProvider.DialogType.ERROR;
                        dialogBuilder.listener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog = dialogBuilder.build();
                        if(dialog != null) {
                            dialog.show();
                        }
                    }
                });
                break;
            case 6:
                Log.e("PurchaseFragment", "Second Parse Receive Failure");
                break;
            case 33:
                Log.e("PurchaseFragment", "Subscription Failure");
                break;
            case 41:
                // Logs the count and the fields of each package in the shared list.
                Log.d("Jorin", "Package Size: " + packages.size());

                for(int i = 0; i < packages.size(); ++i) {
                    Log.d("Jorin", packages.get(i).bonus + " " + packages.get(i).validity + " " + packages.get(i).category + " " + packages.get(i).amount + " " + packages.get(i).remark + " " + packages.get(i).serial + " " + packages.get(i).name + " " + packages.get(i).type + " " + packages.get(i).description + " " + packages.get(i).usage + " " + packages.get(i).expiry + " ");
                }

                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 50L);
                // Clears the cache before inserting, so the next onCreateView loads exactly this
                // list instead of adding to older rows.
                DataHelper.getInstance(this.getActivity()).clearSubscribedPackages();
                DataHelper.getInstance(this.getActivity()).insertSubscribedPackages(packages);
                IntentUtil.notifyAsyncTaskLoaderDataChanged(this.getActivity());
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Runs after two 50 ms delays, so the containers switch about 100 ms after
                        // success: packages show the account view, and an empty list shows the
                        // empty container.
                        if(packages.size() > 0) {
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    emptyContainer.setVisibility(View.GONE);
                                    accountContainer.setVisibility(View.VISIBLE);
                                }
                            }, 50L);
                        } else {
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    accountContainer.setVisibility(View.GONE);
                                    emptyContainer.setVisibility(View.VISIBLE);
                                }
                            }, 50L);
                        }

                    }
                }, 50L);
                break;
            default:
                break;
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Runs for every status, so a list that is still empty then shows "No item Found"
                // instead of the loading text.
                adapter.loading = false;
                adapter.notifyDataSetChanged();
            }
        }, 50L);
    }

    @Override
    public final void onStatusMessage2(final int status, final String message) {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public final void run() {
                loadingHelper.hide();
            }
        }, 50L);
        // Only status 33 opens a dialog here, showing the message received with the status.
        if(status == 33) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public final void run() {
                    // Skips the dialog when the fragment is no longer attached to an activity.
                    if(getActivity() != null) {
                        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create(getActivity());
                        dialogBuilder.title = "Retrieving purchased packages failed";
                        dialogBuilder.message = "Please contact support(" + message + ")";
                        dialogBuilder.type = DialogProvider.DialogType.ERROR;
                        dialogBuilder.listener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                dialog.dismiss();
                            }
                        };
                        dialog = dialogBuilder.build();
                        if(dialog != null) {
                            dialog.show();
                        }
                    }

                }
            });
        }

    }
}
