/*
 * Lists the packages and global calling credit amounts available for the phone number passed in
 * the starting intent, grouped into categories in a RecyclerView. onCreate builds the adapter,
 * shows a loading dialog and starts two requests through BundleSubscriptionClient. Results come
 * back as status codes through the ProfileListener callbacks onStatus2 and onStatusMessage2, which
 * add categories and packages to the adapter or show error dialogs. Every callback closes the
 * loading dialog. The adapter, and for two brands the placeholder category at index 0, must exist
 * before any callback arrives, since statuses 21, 251 and 261 use that index.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogFactory;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.CreditValue;
import com.elvalio.itelmobiledialer.profile.api.PackageCategory;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The client calls back into this activity through onStatus2 for plain status codes and through
 * onStatusMessage2 when the status comes with a message. Both may queue work on the main thread
 * with a Handler.
 */
public class ShareCreditPackageSelectionActivity extends AppCompatActivity implements ProfileListener {

    String phoneNumber;
    /**
     * These three lists are static, so every instance of this activity shares them and they
     * outlive any one screen. packageDetails and globalCreditAmounts are handed to the client in
     * onCreate, and the status callbacks read them back.
     */
    static ArrayList<PackageInfo> packageDetails = new ArrayList<>();
    static ArrayList<PackageCategory> packageGroups = new ArrayList<>();
    static ArrayList<CreditValue> globalCreditAmounts = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CustomProgressbarAirtel progressBar;
    PackageAdapter adapter;
    Toolbar toolbar;
    /**
     * Created in onCreate only when a phone number is present. Statuses 31 and 51 use it again to
     * reload subscribed packages.
     */
    private BundleSubscriptionClient packageLoader;
    private String username, password;
    private SharedPreferences preferences;
    /**
     * Created in onCreate without a Looper argument, so it posts to the thread that ran onCreate,
     * which is the main thread. It is also passed to the client.
     */
    private Handler handler;
    /**
     * Holds the error dialog shown most recently. Each dialog's button listener dismisses whatever
     * dialog this field holds when the button is clicked.
     */
    Dialog errorDialog;
    /**
     * Stays non-null only while the loading dialog is up. The callbacks dismiss it and set it back
     * to null.
     */
    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_credit_package_selection);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        handler = new Handler();
        username = PreferenceStore.getString("username", "");
        password = CountryCodeProvider.getPassword();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_dark);
            getSupportActionBar().setTitle(R.string.select_package);
        }

        // Both requests below use this number as the target.
        phoneNumber = getIntent().getExtras().getString("number");

        recyclerView = findViewById(R.id.recycler_view_purchased_packages);
        layoutManager = new LinearLayoutManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PackageAdapter(this, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        // For these two brands, a placeholder category keyed "-1111" is added first, so it sits at
        // index 0. It starts inactive. Status 251 fills it with credit amounts, and statuses 251
        // and 261 mark it active.
        if ((BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK) || (BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL)) {
            PackageCategory globalCallingCredits = new PackageCategory("-1111", getString(R.string.global_calling_credit), "", "", false);
            adapter.addCategory(globalCallingCredits);
        }

        // The null check keeps a second loading dialog from being created. The dialog is shown
        // before the requests go out, and the first status callback closes it.
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.showProgressDialog(this);
        }
        // With a missing or empty number, no request is sent and no client is created.
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;
        // The client receives the shared packageDetails list, the main-thread handler and this
        // activity as the listener, so its results come back through the status callbacks.
        packageLoader = new BundleSubscriptionClient(this, handler, username, password, packageDetails, this, phoneNumber, (byte) 0);
        // From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run
        // alongside other AsyncTasks instead of waiting in the default serial queue. Older
        // versions fall back to execute(). In both branches the task gets the same argument, 7.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            packageLoader.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 7);
        } else {
            packageLoader.new RequestTask().execute(7);
        }
        // Task code 20 loads the global calling credit amounts that can be shared (status 251).
        packageLoader.loadCreditAmounts(globalCreditAmounts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                super.onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void populateAdapter() {
        // Each group is copied into a fresh, inactive PackageCategory holding the group's id,
        // code, thumbnail and subtitle. The adapter therefore never holds the objects from the
        // shared static list.
        for (int i = 0; i < packageGroups.size(); i++) {
            PackageCategory category = new PackageCategory(packageGroups.get(i).id, packageGroups.get(i).code, packageGroups.get(i).thumbnail, packageGroups.get(i).subtitle, false);
            adapter.addCategory(category);
        }

        // The refresh is posted to the main looper, so the adapter is notified on the main thread
        // whichever thread called this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 50);
    }

    @Override
    public final void onStatus2(int status) {
        // Whatever the status, the loading dialog is dismissed 50 ms later on the main thread and
        // the field is cleared. A later callback then finds it null and skips the dismissal.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    loadingDialog = null;
                }
            }
        }, 50);

        // A status that matches no case does nothing beyond closing the loading dialog.
        switch (status) {
            case 3:
                Log.e("PackageSelection", "Validation Failure");
                break;
            case 4:
                // The timeout dialog is not cancelable, so only its button closes it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(ShareCreditPackageSelectionActivity.this);
                        builder.cancelable = false;
                        builder.message = "Retrieving available packages list failed. Request timed out.";
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (errorDialog != null) {
                                    errorDialog.dismiss();
                                }
                            }
                        };

                        errorDialog = builder.build();
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                });
                break;
            case 6:
                Log.e("PackageSelection", "Second Parse Receive Failure");
                break;
            case 21:
                // Group the received packages by category key, adding new categories as they appear
                HashMap<String, Integer> groupList = new HashMap<>();
                // "-1111" is mapped in advance to index 0, so a package whose bonus is "-1111"
                // joins the placeholder category instead of creating a new one.
                groupList.put("-1111", 0);

                if (packageDetails.size() != 0) {
                    for (int i = 0; i < packageDetails.size(); i++) {
                        // The first package seen with a given bonus key creates that key's
                        // category. The category takes its fields from this package's bonus,
                        // balance, expiry and description and is created active.
                        if (!groupList.containsKey(packageDetails.get(i).bonus)) {
                            adapter.addCategory(new PackageCategory(packageDetails.get(i).bonus, packageDetails.get(i).balance,
                                    packageDetails.get(i).expiry, packageDetails.get(i).description, true));

                            // The index stored is the last category position. For example, with
                            // one category already present and bonus keys "A", "B", "A" arriving,
                            // "A" maps to 1 and "B" to 2, and the third package is added to
                            // category 1.
                            groupList.put(packageDetails.get(i).bonus, adapter.categories.size() - 1);
                            // The adapter gets a field-by-field copy of each package, so its
                            // entries do not share objects with the static packageDetails list.
                            PackageInfo copy = new PackageInfo();
                            copy.serial = packageDetails.get(i).serial;
                            copy.name = packageDetails.get(i).name;
                            copy.type = packageDetails.get(i).type;
                            copy.category = packageDetails.get(i).category;
                            copy.validity = packageDetails.get(i).validity;
                            copy.amount = packageDetails.get(i).amount;
                            copy.price = packageDetails.get(i).price;
                            copy.expiry = packageDetails.get(i).expiry;
                            copy.bonus = packageDetails.get(i).bonus;
                            copy.description = packageDetails.get(i).description;
                            copy.balance = packageDetails.get(i).balance;
                            copy.notes = packageDetails.get(i).notes;
                            adapter.getCategory(adapter.categories.size() - 1).addPackage(copy);

                        } else {
                            int position = groupList.get(packageDetails.get(i).bonus);
                            PackageInfo copy = new PackageInfo();
                            copy.serial = packageDetails.get(i).serial;
                            copy.name = packageDetails.get(i).name;
                            copy.type = packageDetails.get(i).type;
                            copy.category = packageDetails.get(i).category;
                            copy.validity = packageDetails.get(i).validity;
                            copy.amount = packageDetails.get(i).amount;
                            copy.price = packageDetails.get(i).price;
                            copy.expiry = packageDetails.get(i).expiry;
                            copy.bonus = packageDetails.get(i).bonus;
                            copy.description = packageDetails.get(i).description;
                            copy.balance = packageDetails.get(i).balance;
                            copy.notes = packageDetails.get(i).notes;
                            adapter.getCategory(position).addPackage(copy);
                        }

                    }

                    // Only one refresh is queued, after every package has been placed. An empty
                    // result list queues none.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 50);
                }
                break;
            case 33:
                Log.e("PackageSelection", "Subscription Failure");
                break;
            case 31:
                // After a successful subscription, the handler shows a toast on the main thread
                // and then asks the client to reload the subscribed packages. Status 51 does the
                // same after an auto-renew change.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShareCreditPackageSelectionActivity.this, R.string.package_subscription_successful, Toast.LENGTH_LONG).show();
                        packageLoader.loadSubscribedPackages();
                    }
                });
                break;
            case 51:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShareCreditPackageSelectionActivity.this, R.string.auto_renew_status_changed_successfully, Toast.LENGTH_LONG).show();
                        packageLoader.loadSubscribedPackages();
                    }
                });
                break;
            case 61:
                Log.d("PackageSelection", "Group Size: " + packageGroups.size());
                // populateAdapter runs only when packageGroups holds at least one entry.
                if (packageGroups.size() > 0) {
                    populateAdapter();
                }
                break;
            case 251:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK) {
                            String[] labels = {"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
                            String[] values = {"4.99", "9.99", "19.99", "100"};
                        } else if (BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL) {
                            String[] labels = {"US $ 4.99", "US $ 9.99", "US $ 19.99"};
                            String[] values = {"4.99", "9.99", "19.99"};
                        }
                        // Each credit amount becomes a package in category 0, keyed "-1111" and
                        // labelled "US $ " plus the amount. For example, an amount of "9.99" is
                        // shown as "US $ 9.99".
                        for (int i = 0; i < globalCreditAmounts.size(); i++) {
                            adapter.categories.get(0)
                                    .addPackage(new PackageInfo("0",
                                    "US $ " + globalCreditAmounts.get(i).amount, "",
                                    globalCreditAmounts.get(i).amount, "", "", "", "", "",
                                    "", adapter.context.getString(R.string.lftme_validity), "", "-1111",
                                    "Global Calling Credits", "$"));
                            // Category 0 is renamed and activated inside the loop, so with no
                            // amounts received it keeps its placeholder name and stays inactive.
                            adapter.categories.get(0).code = "Global Calling Credits";
                            adapter.categories.get(0).active = true;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                break;
            case 261:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ShareCreditPackageSelectionActivity.this != null) {
                            DialogProvider.DialogBuilder builder = DialogProvider.create(ShareCreditPackageSelectionActivity.this);
                            builder.title = "Error";
                            builder.message = "Failed to retrieve global calling credits amounts";
                            builder.type = DialogProvider.DialogType.ERROR;
                            builder.listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorDialog.dismiss();
                                }
                            };

                            errorDialog = builder.build();
                            if (errorDialog != null) {
                                errorDialog.show();
                            }
                        }
                        // Even when the amounts fail to load, category 0 is marked active, just as
                        // in the success path.
                        adapter.categories.get(0).active = true;

                    }
                });
                break;
        }
    }

    @Override
    public final void onStatusMessage2(int status, final String message) {
        Log.d("PackageSelection", "called");

        // As in onStatus2, every call closes the loading dialog 50 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    loadingDialog = null;
                }
            }
        }, 50);

        // For status 3, the text from the client is added to the dialog so the user can quote it
        // to support.
        if (status == 3)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ShareCreditPackageSelectionActivity.this != null) {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(ShareCreditPackageSelectionActivity.this);
                        builder.title = "Retrieving available packages failed";
                        builder.message = "Please contact support(" + message + ")";
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                            }
                        };

                        errorDialog = builder.build();
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                }
            });


        }
        if (status == 6)
        {
            // A "137" reply returns result code 9 with the starting intent and finishes, without
            // the error dialog below.
            if (message.equalsIgnoreCase("137")) {
                setResult(9, getIntent());
                finish();
                return;
            }
            // Any other status-6 message gets the same error dialog as status 3, and the activity
            // stays open.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ShareCreditPackageSelectionActivity.this != null) {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(ShareCreditPackageSelectionActivity.this);
                        builder.title = "Retrieving available packages failed";
                        builder.message = "Please contact support(" + message + ")";
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                            }
                        };

                        errorDialog = builder.build();
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                }
            });
        }
    }
}
