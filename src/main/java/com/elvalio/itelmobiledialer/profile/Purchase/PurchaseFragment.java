/*
 * Shows purchasable packages, grouped into categories, in a RecyclerView and drives a purchase
 * from selection to payment. Most requests create a new BundleSubscriptionClient and run one of
 * its RequestTasks with a numeric task code; results come back as status codes to onStatus2,
 * onStatusMessage2 and onStatus, which update the adapter or show dialogs on the main thread. A
 * purchase runs through requestGatewayType, the gateway and tax message (status 91), then
 * startPurchase or openConfirmation, and finally onActivityResult and handlePaymentResult, which
 * hands the payment id to RechargeService. adapter.selectedPackage, the dialog field and the
 * static lists are the state these steps share.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.airteltalk.R;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.ProgressOverlay;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.CreditValue;
import com.elvalio.itelmobiledialer.profile.api.PackageCategory;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.profile.api.RechargeService;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelListener;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MyProfileActivity: onCreateView, status 31 and the result handlers cast
 * getActivity() to it, so any other host fails with a ClassCastException.
 */
public final class PurchaseFragment extends Fragment implements ProfileListener, SingtelListener {

    /**
     * These lists are static, so their contents persist across fragment instances. The packages
     * list is handed to every BundleSubscriptionClient and read back in onStatus2 case 21. groups
     * is read in case 61 (nothing fills it) and credits, which task 20 fills, in case 251.
     */
    static ArrayList<PackageInfo> packages = new ArrayList<>();
    static ArrayList<PackageCategory> groups = new ArrayList<>();
    static ArrayList<CreditValue> credits = new ArrayList<>();
    /**
     * Holds the categories and, in selectedPackage, the package the user picked; most purchase
     * steps read selectedPackage, and status 91 overwrites its type with the taxed price.
     */
    public PurchaseAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Chooses the payment type sent with a recharge: 0 gives "paypal", any other value
     * "paypalExpress".
     */
    int paymentMode;
    LinearLayoutManager layoutManager;
    /**
     * Main-thread handler passed to each BundleSubscriptionClient and used to post the status 51
     * toast.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    ProgressOverlay progressHelper;
    CustomProgressbarAirtel progressBar;
    /**
     * The error dialog currently shown; DialogCloseListener and ErrorDismissListener dismiss
     * whatever it holds, so each new error dialog replaces the reference to the previous one.
     */
    Dialog dialog;
    /**
     * Replaced by a new client for each request, so only the latest one stays referenced; every
     * client built here gets the same static packages list.
     */
    BundleSubscriptionClient fetchTask;
    /**
     * accountKey and profileId come from the host activity's registrationId and username in
     * onCreateView and are passed to every request and recharge task.
     */
    String accountKey;
    String profileId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        profileId = ((MyProfileActivity) getActivity()).username;
        accountKey = ((MyProfileActivity) getActivity()).registrationId;
        View view = inflater.inflate(R.layout.fragment_purchases, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        progressHelper = new ProgressOverlay(view);

        recyclerView = view.findViewById(R.id.recycler_view_purchased_packages);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new PurchaseAdapter(getContext(), PurchaseFragment.this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // For these two brands a global calling credit category with id "-1111" is added first and
        // expanded, which puts it at index 0, where status 21 files "-1111" packages and status
        // 251 adds credit amounts.
        if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK || BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL) {
            adapter.addCategory(new PackageCategory("-1111", getString(R.string.global_calling_credit), "", "", false));
            adapter.expandCategory(0);
        }

        Log.d("PurchaseFragment", "Getting Packages");
        // Every onStatus and onStatus2 call hides the overlay again 50 ms after it arrives.
        progressHelper.show();
        // Task code 1 runs with the static packages list; onStatus2 status 21 later reads that
        // list and sorts it into categories.
        fetchTask = new BundleSubscriptionClient(getActivity(), handler, profileId, accountKey, packages, PurchaseFragment.this, null);
        // From API 11 execute runs AsyncTasks one at a time, so executeOnExecutor with the thread
        // pool lets this request run beside others; before API 11 execute already used a pool. The
        // same branch recurs for every task below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        } else {
            fetchTask.new RequestTask().execute(1);
        }
        // Task code 20 loads the global calling credit amounts into credits (status 251).
        fetchTask.loadCreditAmounts(credits);
        // The fetch runs in the background, so this refresh shows only the credit category added
        // above; packages appear when status 21 posts its own refresh.
        adapter.notifyDataSetChanged();

        // The switch turns the account's auto-renew on or off; status 51 confirms it.
        ((CompoundButton) view.findViewById(R.id.switch_auto_renew)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                requestAutoRenew(isChecked);
            }
        });

        // Hides the host activity's purchase button while this tab is shown; onResume and
        // setUserVisibleHint repeat it.
        getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Starts the gateway lookup for a package price with task code 10; the amount is set on the
     * new client before it runs. The gateway and tax reply is handled in onStatusMessage2 status
     * 91, a failure in onStatus2 status 101. onStatus status 41 calls this with the digits of
     * selectedPackage.type.
     */
    public void requestGatewayType(String amount) {
        Log.d("PurchaseFragment", "Requesting for gatewayType for package subscription");
        progressHelper.show();
        fetchTask = new BundleSubscriptionClient(getActivity(), handler, profileId, accountKey, packages, PurchaseFragment.this, null);
        fetchTask.amount = amount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
        } else {
            fetchTask.new RequestTask().execute(10);
        }
    }

    /**
     * Task code 4 sends the auto-renew value, 1 for on and 0 for off.
     */
    void requestAutoRenew(boolean on) {
        progressHelper.show();
        fetchTask = new BundleSubscriptionClient(getActivity(), handler, profileId, accountKey, packages, PurchaseFragment.this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 4, on ? 1 : 0);
        } else {
            fetchTask.new RequestTask().execute(4, on ? 1 : 0);
        }
    }

    /**
     * Appends one category per group, copying id, code, thumbnail and subtitle into a new
     * PackageCategory, then refreshes the list 50 ms later on the main thread.
     */
    private void addGroups() {
        for (int i = 0; i < groups.size(); i++) {
            adapter.addCategory(new PackageCategory(groups.get(i).id, groups.get(i).code, groups.get(i).thumbnail, groups.get(i).subtitle, false));
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 50);


    }


    @Override
    public void onStatus2(final int status) {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHelper.hide();
            }
        }, 50);
        switch (status) {
            // Statuses 3 and 6 only log here; onStatusMessage2 shows the dialog for the same codes
            // together with the server's message.
            case 3: {
                Log.e("PurchaseFragment", "Validation Failure");
                break;
            }
            case 4: {
                // packages request timed out
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create(getActivity());
                        dialogBuilder.showTitle = false;
                        dialogBuilder.message = "Retrieving available packages list failed. Request timed out.";
                        dialogBuilder.type = DialogProvider.DialogType.ERROR;
                        dialogBuilder.listener = new DialogCloseListener(PurchaseFragment.this);

                        // Kept in the dialog field so DialogCloseListener can close it; build()
                        // may return null, so show is guarded.
                        dialog = dialogBuilder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });


                break;
            }
            case 6: {
                Log.e("PurchaseFragment", "Second Parse Receive Failure");
                break;
            }
            case 21: {
                // packages received: sort them into their categories, keyed by group id
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                // Group "-1111" is fixed to category 0, the credit category from onCreateView; any
                // other group id gets a new category the first time it appears, with the package's
                // balance as code, expiry as thumbnail and description as subtitle, and its index
                // is remembered for later packages. Example: groups "7", "7", "9" after category 0
                // give category 1 holding two packages and category 2 holding one.
                map.put("-1111", 0);
                // An empty list skips both the sorting and the refresh.
                if (packages.size() != 0) {
                    for (int i = 0; i < packages.size(); i++) {
                        if (map.containsKey(packages.get(i).bonus)) {
                            int categoryIndex = map.get(packages.get(i).bonus);
                            // Each package is copied field by field into a new PackageInfo before
                            // being added, so categories hold their own objects rather than the
                            // entries of the static list.
                            PackageInfo newpack = new PackageInfo();
                            newpack.serial = packages.get(i).serial;
                            newpack.name = packages.get(i).name;
                            newpack.type = packages.get(i).type;
                            newpack.category = packages.get(i).category;
                            newpack.validity = packages.get(i).validity;
                            newpack.amount = packages.get(i).amount;
                            newpack.price = packages.get(i).price;
                            newpack.expiry = packages.get(i).expiry;
                            newpack.bonus = packages.get(i).bonus;
                            newpack.description = packages.get(i).description;
                            newpack.balance = packages.get(i).balance;
                            newpack.notes = packages.get(i).notes;
                            adapter.getCategory(categoryIndex).addPackage(newpack);
                        } else {
                            adapter.addCategory(new PackageCategory(packages.get(i).bonus, packages.get(i).balance, packages.get(i).expiry, packages.get(i).description, true));
                            // size() - 1 is the index of the category just appended, stored so
                            // later packages of the same group join it.
                            map.put(packages.get(i).bonus, adapter.categories.size() - 1);
                            PackageInfo newpack = new PackageInfo();
                            newpack.serial = packages.get(i).serial;
                            newpack.name = packages.get(i).name;
                            newpack.type = packages.get(i).type;
                            newpack.category = packages.get(i).category;
                            newpack.validity = packages.get(i).validity;
                            newpack.amount = packages.get(i).amount;
                            newpack.price = packages.get(i).price;
                            newpack.expiry = packages.get(i).expiry;
                            newpack.bonus = packages.get(i).bonus;
                            newpack.description = packages.get(i).description;
                            newpack.balance = packages.get(i).balance;
                            newpack.notes = packages.get(i).notes;
                            adapter.getCategory(adapter.categories.size() - 1).addPackage(newpack);
                        }
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 50);
                }
                break;
            }
            case 61: {
                Log.d("PurchaseFragment", "Group Size: " + groups.size());
                if (groups.size() > 0) {
                    addGroups();
                }
                break;
            }
            case 33: {
                Log.e("PurchaseFragment", "Subscription Failure");
                break;
            }
            // On success a toast is shown and the host refreshes its purchase tabs, the same
            // refresh done for request code 24 and recharge result 10.
            case 31: {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), R.string.package_subscription_successful, Toast.LENGTH_LONG).show();
                        ((MyProfileActivity) getActivity()).refreshPurchaseTabs();
                    }
                });
                break;
            }
            case 51: {

                // Uses the shared handler field, which is bound to the main looper like the new
                // Handlers in other cases, so the toast runs on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), R.string.auto_renew_status_changed_successfully, Toast.LENGTH_LONG).show();
                    }
                });

                break;
            }
            case 101:
                // gateway type could not be retrieved
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The post runs later, and by then the fragment may be detached with
                        // getActivity() returning null, so the dialog is built only when an
                        // activity is present.
                        if (getActivity() != null) {
                            DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                            builder.title = "Error";
                            builder.message = "Failed to initiate purchase. Retrieving gateway type failed.";
                            builder.type = DialogProvider.DialogType.ERROR;
                            builder.listener = new ErrorDismissListener(PurchaseFragment.this);
                            // Assigned before show so ErrorDismissListener, which reads the field
                            // on click, dismisses this dialog.
                            dialog = builder.build();
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    }
                });


                break;
            // Same error dialog as status 101, with a message saying the user may not purchase
            // now.
            case 241:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                            builder.title = "Error";
                            builder.message = "User not allowed to purchase now.";
                            builder.type = DialogProvider.DialogType.ERROR;
                            builder.listener = new ErrorDismissListener(PurchaseFragment.this);
                            dialog = builder.build();
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    }
                });
                break;
            case 231:
                // gateway received, continue to the confirmation screen
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The amount is selectedPackage.type with every character except digits,
                        // '?', '!' and '.' removed, e.g. "US $ 9.99" becomes "9.99"; the payment
                        // type is the gatewayType that startPurchase stored on the package.
                        openConfirmation(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""), adapter.selectedPackage.gatewayType);
                    }
                });
                break;
            // Adds one package per loaded credit amount to category 0, each built from "US $ "
            // plus the amount and the amount itself, in group "-1111" with the
            // R.string.lftme_validity text, and sets that category's code to "Global Calling
            // Credits" and marks it active.
            case 251:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressHelper.hide();
                        String[] names = null, prices = null;
                        if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK) {
                            String[] pricesst = {"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"},
                                    pricest = {"4.99", "9.99", "19.99", "100"};
                            names = pricesst;
                            prices = pricest;
                        } else if (BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL) {
                            String[] pricesst = {"US $ 4.99", "US $ 9.99", "US $ 19.99"},
                                    pricest = {"4.99", "9.99", "19.99"};
                            names = pricesst;
                            prices = pricest;
                        }
                        for (int i = 0; i < credits.size(); i++) {
                            adapter.categories.get(0).addPackage(new PackageInfo("0", "US $ " + credits.get(i).amount, "", credits.get(i).amount, "", "", "", "", "", "", adapter.context.getString(R.string.lftme_validity), "", "-1111", "Global Calling Credits", "$"));
                            adapter.categories.get(0).code = "Global Calling Credits";
                            adapter.categories.get(0).active = true;
                        }
                    }
                });
                break;
            case 261:
                // When loading the credit amounts fails, the error dialog is shown and category 0
                // is still set active, as status 251 does.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        progressHelper.hide();
                        if (getActivity() != null) {
                            DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                            builder.title = "Error";
                            builder.message = "Failed to retrieve global calling credits amounts";
                            builder.type = DialogProvider.DialogType.ERROR;
                            builder.listener = new ErrorDismissListener(PurchaseFragment.this);
                            dialog = builder.build();
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                        adapter.categories.get(0).active = true;
                    }
                });

                break;
            default:
                break;
        }
    }


    /**
     * Handles statuses that carry a server message. Status 91 carries the payment gateway and tax,
     * while 6 and 3 show a support dialog containing the message. The codes are checked with
     * separate ifs, and a call matches at most one.
     */
    @Override
    public void onStatusMessage2(int status, final String message) {
        if (status == 91) {
            Log.d("PurchaseFragment", "Retrieved PaymentGateway: " + message);
            // The message is split on commas into gateway, tax type and tax amount, each with its
            // "name=" prefix removed; e.g. "gatewayType=pro,taxType=1,taxAmount=5" gives pro, 1
            // and 5.
            final String[] parts = message.split(",");
            if (parts.length > 1) {
                // Without tax the purchase goes straight on; otherwise the taxed price is confirmed first.

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        progressHelper.hide();
                        final String gatewayType, taxType, taxAmount;
                        gatewayType = parts[0].replaceAll("gatewayType=", "").trim();
                        taxType = parts[1].replaceAll("taxType=", "").trim();
                        taxAmount = parts[2].replaceAll("taxAmount=", "").trim();
                        // A tax amount that is not a number makes parseDouble throw inside this
                        // runnable.
                        Double tax = Double.parseDouble(taxAmount);

                        Log.d("PurchaseFragment", "Tax amount in double: " + taxAmount);
                        // With zero tax the price is kept: credit packages ("-1111") start the
                        // purchase at once, others open the confirmation screen with the digits of
                        // type; the pro versus express choice matches ProceedClickListener.
                        if (tax == 0) {
                            if (gatewayType.equalsIgnoreCase("pro")) {
                                Log.d("PurchaseFragment", "Starting purchase with  Pro");
                                if (adapter.selectedPackage.bonus == "-1111")
                                    startPurchase("pro");
                                else
                                    openConfirmation(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""), "pro");
                            } else {
                                Log.d("PurchaseFragment", "Starting purchase with  Express");
                                if (adapter.selectedPackage.bonus == "-1111")
                                    startPurchase("express");
                                else
                                    openConfirmation(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""), "express");
                            }
                        } else {
                            // Tax type "1" is a percentage of the price, anything else a fixed
                            // sum: price 10 with tax 5 gives 10.5 as a percentage and 15 as a sum.
                            // type must hold a plain number here, since valueOf rejects text such
                            // as "US $ 10".
                            Double price = Double.valueOf(adapter.selectedPackage.type);
                            if (taxType.equalsIgnoreCase("1")) {
                                price = price + (price * tax / 100);
                            } else {
                                price += tax;
                            }

                            Log.d("PurchaseFragment", "Amount needs to be paid after adding tax: " + price);

                            // This local dialog, not the field, is what the three listeners below
                            // hold, so closing it does not depend on the dialog field.
                            final com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog;
                            dialog = new com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog(getActivity());
                            dialog.title = "Would you like to continue purchase?";
                            // The "##.##" pattern keeps at most two decimals and drops trailing
                            // zeros, so 10.5 prints "10.5" and 10.499 also prints "10.5";
                            // DecimalFormat rounds half-even by default.
                            DecimalFormat df = new DecimalFormat("##.##");
                            String priceString = df.format(price);
                            dialog.message = "It will cost US $ " + priceString + " including tax.";
                            // The taxed string replaces selectedPackage.type, so later steps
                            // (startPurchase, openConfirmation and the recharge) use the price
                            // with tax.
                            adapter.selectedPackage.type = priceString;
                            dialog.positiveText = getActivity().getString(R.string.yes_button);
                            dialog.negativeText = getActivity().getString(R.string.no_button);
                            dialog.positiveListener = new ProceedClickListener(PurchaseFragment.this, gatewayType, priceString, dialog);
                            dialog.negativeListener = new CancelClickListener(PurchaseFragment.this, dialog);

                            dialog.setOnCancelListener(new DismissOnCancelListener(PurchaseFragment.this, dialog));
                            dialog.show();
                        }
                    }
                });
            }

        }
        if (status == 6) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressHelper.hide();
                    if (getActivity() != null) {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Retrieving available packages failed";
                        builder.message = "Please contact support(" + message + ")";
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new ErrorDismissListener(PurchaseFragment.this);
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }
            });
        }
        // Status 3 shows the same support dialog as status 6.
        if (status == 3) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressHelper.hide();
                    if (getActivity() != null) {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Retrieving available packages failed";
                        builder.message = "Please contact support(" + message + ")";
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new ErrorDismissListener(PurchaseFragment.this);
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStatusMessage(int status, String message) {
    }

    /**
     * Stores the chosen gateway on selectedPackage, which status 231 reads back, and sends task
     * code 19 with the package amount reduced to digits and a gateway code: "pro", in any case,
     * maps to "17", anything else to "1". E.g. type "US $ 4.99" with "express" sends amount "4.99"
     * and code "1".
     */
    void startPurchase(String gatewayType) {

        String amount = adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", "");
        String paymentGatewayType = "1";
        if (gatewayType.equalsIgnoreCase("pro"))
            paymentGatewayType = "17";
        else
            paymentGatewayType = "1";
        adapter.selectedPackage.gatewayType = gatewayType;
        progressHelper.show();
        fetchTask = new BundleSubscriptionClient(getActivity(), handler, profileId, accountKey, packages, PurchaseFragment.this, null);
        fetchTask.amount = amount;
        fetchTask.paymentGatewayType = paymentGatewayType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 19);
        } else {
            fetchTask.new RequestTask().execute(19);
        }

    }

    /**
     * Handles the result of request code 1, the confirmation screen opened by openConfirmation. On
     * RESULT_OK it reads the PaymentConfirmation extra and takes the payment id from its JSON
     * "response" object, then starts a RechargeService task: mode 2 for global credit packages,
     * with the amount reduced to digits, or mode 5 for other packages, with the raw type and the
     * package id as a fifth parameter.
     */
    public void handlePaymentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i("PurchaseFragment", confirm.toJSONObject().toString(4));
                        Log.i("PurchaseFragment", confirm.getPayment().toJSONObject().toString(4));

                        JSONObject confirmObj = confirm.toJSONObject();

                        Log.d("PurchaseFragment", confirmObj.getJSONObject("response").getString("id"));
                        String paymentType = "";
                        if (paymentMode == 0)
                            paymentType = "paypal";
                        else
                            paymentType = "paypalExpress";
                        if (adapter.selectedPackage.bonus.equalsIgnoreCase("-1111")) {
                            Log.d("PurchaseFragment", "Starting Procedure for Global calling Credits Recharge Account with" + paymentType);
                            String paymentId, amount, currency;
                            paymentId = confirmObj.getJSONObject("response").getString("id");
                            amount = adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", "");
                            currency = "USD";
                            String packageName = adapter.selectedPackage.name;
                            Log.d("PurchaseFragment", BundleManager.rechargeUrl);
                            RechargeService service = new RechargeService(getActivity());
                            service.packageName = "Global Calling Credits- " + packageName;
                            service.paymentType = paymentType;
                            service.price = amount;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                service.new RechargeTask(BundleManager.rechargeUrl, profileId, accountKey, 2)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, paymentId, currency, paymentType);
                            } else {
                                service.new RechargeTask(BundleManager.rechargeUrl, profileId, accountKey, 2)
                                        .execute(amount, paymentId, currency, paymentType);
                            }
                        } else {
                            Log.d("PurchaseFragment", "Starting Procedure for Packages Recharge Account" + " PackageID: " + adapter.selectedPackage.serial + "PackageValue: " + adapter.selectedPackage.type + " filtered:: " + adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", "") + " Type: " + paymentType);
                            String packageId, paymentId, amount, currency;
                            packageId = adapter.selectedPackage.serial;
                            paymentId = confirmObj.getJSONObject("response").getString("id");
                            // Unlike the credit branch, type is passed unfiltered, so it must
                            // already be a plain number such as the taxed "10.5" from status 91.
                            amount = adapter.selectedPackage.type;
                            currency = "USD";
                            String packageName = adapter.selectedPackage.name;
                            Log.d("PurchaseFragment", "Requesting for package subscription for package by RechargeByAPI with packageID: " + packageId);
                            RechargeService service = new RechargeService(getActivity());
                            service.packageName = packageName;
                            service.packageId = packageId;
                            service.paymentType = paymentType;
                            service.price = amount;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                service.new RechargeTask(BundleManager.rechargeUrl, profileId, accountKey, 5)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, paymentId, currency, paymentType, packageId);
                            } else {
                                service.new RechargeTask(BundleManager.rechargeUrl, profileId, accountKey, 5)
                                        .execute(amount, paymentId, currency, paymentType, packageId);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("PurchaseFragment", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("PurchaseFragment", "The user canceled.");
                Toast.makeText(getActivity(), "Payment procedure canceled", Toast.LENGTH_SHORT).show();
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i(
                        "PurchaseFragment",
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            } else if (resultCode == 10) {
                ((MyProfileActivity) getActivity()).refreshPurchaseTabs();
                IntentUtil.sendRegistration(getActivity());

            }
        }
    }


    /**
     * Handles status codes of the second listener interface. Status 21 opens the subscription
     * activity for request code 24, 41 moves on to the gateway request, 4 and 5 show network error
     * dialogs, and 31 only logs.
     */
    @Override
    public void onStatus(final int status) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHelper.hide();
            }
        }, 50);
        switch (status) {

            case 21: {
                Log.d("SingtelManager", "OTP Request send successfully");
                // Started for result with request code 24, which onActivityResult answers by
                // refreshing the purchase tabs.
                Intent intent = new Intent(getActivity(), SingtelPackageSubscriptionActivity.class);
                intent.putExtra("package_name", adapter.selectedPackage.name);
                intent.putExtra("package_id", adapter.selectedPackage.serial);
                if (TextUtils.isEmpty(adapter.selectedPackage.notes)) {
                    intent.putExtra("package_value", adapter.selectedPackage.type);
                } else {

                    intent.putExtra("package_value", adapter.selectedPackage.notes + adapter.selectedPackage.type);
                }
                intent.putExtra("package_value", adapter.selectedPackage.type);
                intent.putExtra("thumbnail", adapter.selectedPackage.expiry);
                intent.putExtra("package_period", adapter.selectedPackage.price);
                intent.putExtra("package_subtitle", adapter.selectedPackage.description);
                intent.putExtra("group_name", adapter.selectedPackage.balance);
                startActivityForResult(intent, 24);
                break;
            }

            case 31: {
                Log.d("SingtelManager", "OTP Request sending Failed");
                break;
            }

            case 41: {
                Log.d("SingtelManager", "Not A Singtel Package");

                // Status 41 continues the normal purchase: requestGatewayType gets
                // selectedPackage.type reduced to digits, '?', '!' and '.'.
                requestGatewayType(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""));
                break;
            }
            case 4: {
                Log.d("SingtelManager", "Socket Timed Out");
                // Statuses 4 and 5 show an untitled error dialog closed through
                // DialogCloseListener, which tolerates a null dialog field.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create(getActivity());
                        dialogBuilder.showTitle = false;
                        dialogBuilder.message = "Could not send request due to network issue. Please check you have active data connection";
                        dialogBuilder.type = DialogProvider.DialogType.ERROR;
                        dialogBuilder.listener = new DialogCloseListener(PurchaseFragment.this);

                        dialog = dialogBuilder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
                break;
            }
            case 5: {
                Log.d("SingtelManager", "Second Request Failed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create(getActivity());
                        dialogBuilder.showTitle = false;
                        dialogBuilder.message = "Could not process response due to invalid response or network issue.";
                        dialogBuilder.type = DialogProvider.DialogType.ERROR;
                        dialogBuilder.listener = new DialogCloseListener(PurchaseFragment.this);

                        dialog = dialogBuilder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens PurchaseConfirmationActivity for request code 1 with the selected package's details
     * plus the amount and payment type; handlePaymentResult handles what it returns. Extras map
     * package fields by position rather than by name: price becomes package_period, expiry
     * thumbnail, balance group_name and bonus group_id.
     */
    void openConfirmation(String amount, String paymentType) {
        String packageName = adapter.selectedPackage.name;


        String packageId = adapter.selectedPackage.serial;
        String packageDuration = adapter.selectedPackage.price;
        String packageSubtitle = adapter.selectedPackage.description;
        String groupName = adapter.selectedPackage.balance;
        Intent intent = new Intent(getActivity(), PurchaseConfirmationActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("package_id", packageId);
        // When notes is set it is prefixed to type in package_value, e.g. notes "$" and type
        // "9.99" give "$9.99"; the separate amount extra stays numeric.
        if (TextUtils.isEmpty(adapter.selectedPackage.notes)) {
            intent.putExtra("package_value", adapter.selectedPackage.type);
        } else {

            intent.putExtra("package_value", adapter.selectedPackage.notes + adapter.selectedPackage.type);
        }
        intent.putExtra("thumbnail", adapter.selectedPackage.expiry);
        intent.putExtra("package_period", packageDuration);
        intent.putExtra("package_subtitle", packageSubtitle);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", adapter.selectedPackage.bonus);
        intent.putExtra("amount", amount);
        intent.putExtra("payment_type", paymentType);
        Log.d("Abhi", packageName + " " + packageId + adapter.selectedPackage.type + " " + packageSubtitle + " " + packageDuration);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PurchaseFragment", "Request Code: " + requestCode + " Result Code: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 24) {
            Log.d("SingtelManager", "Response From Singtel PackageSubscriptionActivity");
            ((MyProfileActivity) getActivity()).refreshPurchaseTabs();
        }
        if (requestCode == 1) {
            handlePaymentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can be called before the fragment is attached, when getActivity() is
        // null; the catch keeps that from crashing.
        try {
            getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }


}
