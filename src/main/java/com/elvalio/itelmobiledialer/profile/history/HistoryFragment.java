/*
 * Shows the account's history for a chosen date range, one category at a time: payments, credit
 * shares and, for two brands, outgoing calls and SMS. The spinner picks the category, the date
 * rows open a DateRangePicker, and the search button sends a BundleSubscriptionClient request with
 * the account id, token and range as epoch milliseconds. Replies come back through onStatus2 and
 * onStatusMessage2. These post to the main thread, parse the text into the lists the
 * HistoryAdapter shows, and refresh it. Replies with status 131 or 171 start a follow-up request
 * whose rows join the same list.
 */
package com.elvalio.itelmobiledialer.profile.history;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.ProgressOverlay;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public final class HistoryFragment extends Fragment implements View.OnClickListener, ProfileListener {
    ArrayList<Object> dataList;
    private RecyclerView recyclerView;
    private RelativeLayout startDateLayout, endDateLayout;
    private LinearLayout spinnerContainer;
    private TextView startDayView, startMonthView, startYearView;
    private TextView endDayView, endMonthView, endYearView;
    private Spinner historySpinner;
    public Calendar startDate, endDate;
    TextView selectedItemView;
    ArrayList<String> paymentTypes = new ArrayList<>();

    /**
     * Filled by parsePaymentRecords and parsePaymentHistory, which both append; it is cleared only
     * when a payment load or payment search starts, so rows from later replies join the earlier
     * ones.
     */
    ArrayList<PaymentEntry> paymentList;
    /**
     * Filled by parseShareHistory and parseCreditHistory, which both append; it is cleared only
     * when a share load or share search starts.
     */
    ArrayList<ShareEntry> shareList;
    HistoryAdapter adapter;
    DateRangePicker datePicker;

    String accountId, accountToken;

    private boolean pending = false;
    /**
     * True while the next onItemSelected callback is not the user's; the callback resets it to
     * false, so each time it is set it absorbs exactly one selection.
     */
    boolean ignoreSelection = true;

    View rootView;
    CustomProgressbarAirtel progressBar;
    ProgressOverlay progressOverlay;
    Button searchButton;
    /**
     * Latest dialog built by showErrorDialog; the dialog's button reads this field when clicked.
     */
    Dialog errorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // The host must be MyProfileActivity or these casts throw ClassCastException; the id and
        // token read here go into every request this fragment makes.
        accountId = ((MyProfileActivity) getActivity()).username;
        accountToken = ((MyProfileActivity) getActivity()).registrationId;

        historySpinner = rootView.findViewById(R.id.spinner);

        paymentTypes = new ArrayList<>();
        paymentTypes.add(getString(R.string.payment));
        // Spinner positions follow this list's order. Other brands get only the payment entry, so
        // positions 1-3 (credit share, calls, SMS) cannot be chosen for them.
        if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK || BrandConfig.brand== DialerService.DialerBrand.SAIF2GLOBAL) {
            paymentTypes.add("Credit Share");
            paymentTypes.add("Outgoing Calls");
            paymentTypes.add("Outgoing SMS");
        }
        // The spinner's positions are the indexes of paymentTypes, which onItemSelected and
        // onClick test against 0 to 3.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, paymentTypes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        historySpinner.setAdapter(spinnerAdapter);
        historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each position sets the label shown over the spinner; the search button sets
                // adapter.tab again for the selected position before it loads anything.
                if (position == 0) {
                    selectedItemView.setText(getString(R.string.payment));
                    adapter.tab = 3;
                }

                if (position == 1) {
                    selectedItemView.setText("Credit Share");
                    adapter.tab = 4;
                }

                if (position == 2) {
                    selectedItemView.setText("Outgoing Calls");
                }

                if (position == 3) {
                    selectedItemView.setText("Outgoing SMS");
                    adapter.tab = 6;
                }
                // the first selection comes from setting up the spinner, not from the user, and so
                // does one that showPaymentTab or showCreditShareTab makes
                if (ignoreSelection) {
                    ignoreSelection = false;

                } else {
                    // A real change of category only reveals the search button; nothing loads
                    // until the user presses it.
                    setSearchVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        progressBar = rootView.findViewById(R.id.progressBar);

        startDateLayout = rootView.findViewById(R.id.relativeLayoutStartDate);
        endDateLayout = rootView.findViewById(R.id.relativeLayoutEndDate);

        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);

        startDayView = rootView.findViewById(R.id.textview_day_starting);
        startMonthView = rootView.findViewById(R.id.textview_month_starting);
        startYearView = rootView.findViewById(R.id.textview_year_starting);
        endDayView = rootView.findViewById(R.id.textview_day_ending);
        endMonthView = rootView.findViewById(R.id.textview_month_ending);
        endYearView = rootView.findViewById(R.id.textview_year_ending);

        selectedItemView = rootView.findViewById(R.id.textVIew_selected_spinner_Item);

        progressOverlay = new ProgressOverlay(rootView);

        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        // The default range covers today and the month before it: the end is today at 23:59:59.000
        // and the start is today at 00:00:00.000 moved back one month.
        endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 0);

        startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // Calendar.add clamps the day to the target month, so from the 31st, when the previous
        // month has 30 days, the start lands on the 30th.
        startDate.add(Calendar.MONTH, -1);
        // The labels are not bound to the calendars and must be rewritten after every change to
        // either of them.
        updateDateLabels();

        paymentList = new ArrayList<>();
        shareList = new ArrayList<>();

        smsList= new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        dataList = new ArrayList<>();

        datePicker = new DateRangePicker(getActivity(), this);

        outgoingCallList=new ArrayList<>();

        // Created after all four lists exist and before loadPaymentHistory, which sets
        // adapter.loading. The call and SMS lists are given by field assignment, so the adapter's
        // fields point at these same list objects and clearing or refilling them here shows after
        // a notify.
        adapter = new HistoryAdapter(getActivity(), dataList, paymentList, shareList);
        adapter.outgoingCalls = outgoingCallList;
        adapter.smsEntries = smsList;
        recyclerView.setAdapter(adapter);

        spinnerContainer = rootView.findViewById(R.id.spinner_container);
        // A tap anywhere on the container opens the spinner, through onClick.
        spinnerContainer.setOnClickListener(this);

        // The payment category loads at once for the default range, so the search button starts
        // hidden.
        loadPaymentHistory();
        setSearchVisibility(View.GONE);
        // Hides the purchase button that belongs to the host activity's layout.
        getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        return rootView;
    }

    public void setSearchVisibility(int visibility) {
        searchButton.setVisibility(visibility);
    }

    /**
     * Offline, it only shows the no-internet dialog and leaves the list and adapter as they are.
     * Online, it clears paymentList, shows the overlay and starts request 13 for the current
     * range; the reply arrives later through the listener methods, and adapter.loading stays true
     * until one of their handlers clears it.
     */
    private void loadPaymentHistory() {
        if (!PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
            showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
        } else {
            paymentList.clear();
            progressOverlay.show();
            // A new client is built for each request, with this fragment as the listener that
            // receives the reply.
            BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, this);
            String fromTime = String.valueOf(startDate.getTimeInMillis());
            String toTime = String.valueOf(endDate.getTimeInMillis());
            // Request time is sent as now in epoch milliseconds, next to the range bounds.
            sc.currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
            sc.fromTime = fromTime;
            sc.toTime = toTime;
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a shared serial
            // executor, so the thread pool executor lets this request run beside other tasks;
            // older versions fall back to execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 13);
            } else {
                sc.new RequestTask().execute(13);
            }
            // The loading flag is set after the task starts so the adapter can show its loading
            // state at once.
            adapter.loading = true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like loadPaymentHistory with request 15 and shareList, but has no connectivity check;
     * both callers in this class, onClick and showCreditShareTab, check before calling it.
     */
    private void loadShareHistory() {
        shareList.clear();
        progressOverlay.show();
        BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, this);
        String fromTime = String.valueOf(startDate.getTimeInMillis());
        String toTime = String.valueOf(endDate.getTimeInMillis());
        sc.currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        sc.fromTime = fromTime;
        sc.toTime = toTime;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 15);
        } else {
            sc.new RequestTask().execute(15);
        }
        adapter.loading = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Day and year are written as plain numbers and the month as an English name; Calendar.MONTH
     * is zero-based, so MONTH 0 shows January.
     */
    public void updateDateLabels() {
        endDayView.setText(endDate.get(Calendar.DAY_OF_MONTH) + "");
        endMonthView.setText(monthName(endDate.get(Calendar.MONTH)));
        endYearView.setText(endDate.get(Calendar.YEAR) + "");

        startDayView.setText(startDate.get(Calendar.DAY_OF_MONTH) + "");
        startMonthView.setText(monthName(startDate.get(Calendar.MONTH)));
        startYearView.setText(startDate.get(Calendar.YEAR) + "");
    }

    /**
     * Maps a zero-based Calendar.MONTH value to its English name; e.g. 11 gives December, and any
     * value outside 0 to 11 reaches the default and gives January.
     */
    private static String monthName(int monthNumber) {
        String monthName = "";
        switch (monthNumber) {
            case 0:
                monthName = "January";
                break;
            case 1:
                monthName = "February";
                break;
            case 2:
                monthName = "March";
                break;
            case 3:
                monthName = "April";
                break;
            case 4:
                monthName = "May";
                break;
            case 5:
                monthName = "June";
                break;
            case 6:
                monthName = "July";
                break;
            case 7:
                monthName = "August";
                break;
            case 8:
                monthName = "September";
                break;
            case 9:
                monthName = "October";
                break;
            case 10:
                monthName = "November";
                break;
            case 11:
                monthName = "December";
                break;
            default:
                monthName = "January";
                break;
        }
        return monthName;
    }

    /**
     * Both lists are created in onCreateView and shared with the adapter's outgoingCalls and
     * smsEntries fields; smsList holds ShareEntry objects typed as Object.
     */
    ArrayList<OutgoingCall> outgoingCallList;
    ArrayList<Object> smsList;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.spinner_container:
                // performClick opens the spinner's dropdown as if the spinner itself were tapped.
                historySpinner.performClick();
                break;

            case R.id.relativeLayoutStartDate:
                // The second argument is 0 when the start calendar is passed and 1 for the end
                // calendar.
                datePicker.show(startDate, 0);

                break;
            case R.id.relativeLayoutEndDate:
                datePicker.show(endDate, 1);
                break;
            case R.id.btn_search:
                // Search runs only when online. It hides the button again, sets adapter.tab for
                // the chosen category (3 payment, 4 credit share, 5 calls, 6 SMS), empties that
                // category's list and refreshes before requesting, so old rows do not stay on
                // screen while the new range loads.
                if (PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
                    setSearchVisibility(View.GONE);

                    if (historySpinner.getSelectedItemPosition() == 0) {
                        adapter.tab = 3;
                        paymentList.clear();
                        adapter.notifyDataSetChanged();

                        loadPaymentHistory();
                    }

                    if (historySpinner.getSelectedItemPosition() == 1) {
                        adapter.tab = 4;
                        shareList.clear();
                        adapter.notifyDataSetChanged();

                        loadShareHistory();
                    }

                    // Calls and SMS build their request here with codes 12 and 17; unlike the
                    // payment and share paths they set no currentTime and leave adapter.loading
                    // unchanged.
                    if (historySpinner.getSelectedItemPosition() == 2) {
                        adapter.tab = 5;
                        outgoingCallList.clear();
                        adapter.notifyDataSetChanged();
                        outgoingCallList.clear();
                        progressOverlay.show();
                        BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, this);
                        String fromTime = String.valueOf(startDate.getTimeInMillis());
                        String toTime = String.valueOf(endDate.getTimeInMillis());
                        sc.fromTime = fromTime;
                        sc.toTime = toTime;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 12);
                        } else {
                            sc.new RequestTask().execute(12);
                        }
                    }

                    if (historySpinner.getSelectedItemPosition() == 3) {
                        adapter.tab = 6;
                        smsList.clear();
                        adapter.notifyDataSetChanged();
                        smsList.clear();
                        progressOverlay.show();
                        BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, this);
                        String fromTime = String.valueOf(startDate.getTimeInMillis());
                        String toTime = String.valueOf(endDate.getTimeInMillis());
                        sc.fromTime = fromTime;
                        sc.toTime = toTime;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 17);
                        } else {
                            sc.new RequestTask().execute(17);
                        }
                    }
                } else {
                    showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
                }
                break;
        }
    }

    /**
     * Handles replies that carry only a status code. The overlay is hidden 50 ms later whatever
     * the status; 4 and 5 show an error dialog, 121 shows one for outgoing calls, and 3, 141, 161
     * and 201 only end the loading state. Any other code changes nothing besides the overlay.
     */
    @Override
    public void onStatus2(final int status) {
        // Posting to the main looper lets this callback be called from any thread while the view
        // work still runs on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressOverlay.hide();
            }
        }, 50);

        switch (status) {
            case 4:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("History fetching failed", "Retrieving history failed. Please check your internet connection.");
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            case 5:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Status 5 gives a dialog with a title and an empty message.
                        showErrorDialog("History fetching failed", "");
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case 121:
                showErrorDialog("History fetching failed", "Retrieving outgoing call history failed");
                break;
            // a refused or empty reply to a history request, the first or the follow-up
            case 3:
            case 141:
            case 161:
            case 201:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    /**
     * Handles replies with a status and text. Success codes parse the text on the main thread: 151
     * and 191 then end loading, while 131 and 171 start a follow-up request and leave
     * adapter.loading true. 111 and 211 refresh without touching the flag. Codes 3, 141 and 181
     * show the text in a support dialog, and any other code ends loading.
     */
    @Override
    public void onStatusMessage2(final int status, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The overlay is hidden at once; the 131 and 171 handlers show it again for their
                // follow-up request.
                progressOverlay.hide();
            }
        });
        switch (status) {
            case 131:
                Log.d("HistoryFragment", "PACKAGE_HISTORY_SUCCESS: " + message);
                // Parsing runs on the main thread with the refresh, as the adapter reads the lists there.
                // The follow-up request is skipped when offline.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // parsePaymentRecords appends without clearing; the list was emptied when
                        // the payment load began.
                        parsePaymentRecords(message);
                        if (PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
                            // The overlay is shown again because it was hidden at the top of this
                            // method; adapter.loading is left true here.
                            progressOverlay.show();
                            BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, HistoryFragment.this);
                            String fromTime = String.valueOf(startDate.getTimeInMillis());
                            String toTime = String.valueOf(endDate.getTimeInMillis());
                            sc.currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
                            sc.fromTime = fromTime;
                            sc.toTime = toTime;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 16);
                            } else {
                                sc.new RequestTask().execute(16);
                            }
                        } else {
                            adapter.loading = false;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                break;
            case 3:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The server's text goes inside the support note, e.g. message "x" shows
                        // "Please contact support(x)".
                        showErrorDialog("History Fetching failed","Please contact support("+message+")");
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            case 151:
                Log.d("HistoryFragment", "PACKAGE_SHARE_HISTORY_SUCCESS: " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // parseShareHistory also sorts the whole shareList by amount once it has
                        // added the rows.
                        parseShareHistory(message);
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case 141:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("History Fetching failed","Please contact support("+message+")");
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case 191:
                Log.d("HistoryFragment", "RECHARGE_HISTORY_SUCCESS: " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends recharge rows to paymentList and re-sorts the whole list, rows
                        // from parsePaymentRecords included, by amount, largest first.
                        parsePaymentHistory(message);
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case 171:
                Log.d("HistoryFragment", "CREDIT_SHARE_HISTORY_SUCCESS: " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Credit rows are appended unsorted, then request 14 starts with no
                        // connectivity check and adapter.loading stays true.
                        parseCreditHistory(message);
                        progressOverlay.show();
                        BundleSubscriptionClient sc = new BundleSubscriptionClient(getActivity(), new Handler(), accountId, accountToken, null, HistoryFragment.this);
                        String fromTime = String.valueOf(startDate.getTimeInMillis());
                        String toTime = String.valueOf(endDate.getTimeInMillis());
                        sc.currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
                        sc.fromTime = fromTime;
                        sc.toTime = toTime;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            sc.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 14);
                        } else {
                            sc.new RequestTask().execute(14);
                        }
                    }
                });
                break;
            case 181:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("History Fetching failed","Please contact support("+message+")");
                        adapter.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            case 111:
                Log.d("HistoryFragment", "OUTGOING_CALL_HISTORY_SUCCESS: " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // parseOutgoingCalls replaces the list's contents; adapter.loading is not
                        // changed here.
                        parseOutgoingCalls(message);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            case 211:
                Log.d("HistoryFragment", "SMS History Success: " + message);
                Log.d("HistoryFragment", "SMS History: " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // parseSmsHistory clears smsList first, so each reply replaces the earlier
                        // rows.
                        parseSmsHistory(message);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;

            default:
                // Any status code not listed above ends the loading state.
                adapter.loading = false;
                adapter.notifyDataSetChanged();
                break;
        }
    }

    // records are separated by ";;", fields by ";"
    private void parseOutgoingCalls(String result) {
        String[] msgArr = result.split(";;");
        // The list is cleared before parsing, so each reply replaces the earlier calls instead of
        // adding to them.
        outgoingCallList.clear();
        for (int i = 0; i < msgArr.length; i++) {
            String[] subArr = msgArr[i].split(";");

            // Records with fewer than six fields are dropped and fields after the sixth are
            // ignored; e.g. "a;b;c;d;e;f;;g;h" yields one call, because "g;h" has two fields. The
            // fields map in order to number, date, time, duration, charge and status.
            if (subArr.length >= 6) {
                OutgoingCall outgoingCall = new OutgoingCall(subArr[0], subArr[1], subArr[2], subArr[3], subArr[4], subArr[5]);
                outgoingCallList.add(outgoingCall);

                Log.d("HistoryFragment: ", "Outgoing call: " + subArr[0] + " " + subArr[1] + " " + subArr[2] + " " + subArr[3] + " " + subArr[4] + " " + subArr[5]);
            }
        }

    }

    /**
     * The first two "<br/>" rows are skipped. Each row is "time,number,text".
     */
    private void parseSmsHistory(String result) {
        // The trim stops leading or trailing whitespace from sticking to the first or last row.
        String[] msgArr = result.trim().split("<br/>");
        smsList.clear();
        for (int i = 2; i < msgArr.length; i++) {
            // The limit of 3 keeps commas inside the text, e.g. "12,34,hi, there" gives "12", "34"
            // and "hi, there"; rows with fewer than three fields are skipped.
            String[] fields = msgArr[i].split(",", 3);
            if (fields.length == 3) {
                ShareEntry smsEntry = new ShareEntry();
                // The time field is stored in shareAmount; a value that is not a number throws
                // NumberFormatException, which nothing here catches, so the rows after it are not
                // parsed.
                smsEntry.shareAmount = Long.parseLong(fields[0].trim());
                smsEntry.phoneNumber = fields[1];
                smsEntry.remarks = fields[2];
                smsEntry.label = "Outgoing SMS";
                smsList.add(smsEntry);
            }
        }
    }

    /**
     * Skips row 0 and keeps rows with at least two comma fields: remarks, amount and an optional
     * label. Kept rows are appended to shareList without clearing or sorting.
     */
    private void parseCreditHistory(String result) {
        String msgArr[] = result.split("<br/>");

        if (msgArr.length > 1) {

            for (int i = 1; i < msgArr.length; i++) {
                String[] subArr = msgArr[i].split(",");
                ShareEntry shareEntry = new ShareEntry();

                if (subArr.length > 1) {
                    shareEntry.remarks = subArr[0];
                    if (subArr.length > 1) {
                        // A non-numeric amount throws NumberFormatException, which ends the parse.
                        shareEntry.shareAmount = Long.parseLong(subArr[1].trim());
                    }
                    if (subArr.length > 2) {
                        String label = subArr[2].trim();
                        // "To" is tested before "From" and both tests are case-sensitive, so a
                        // label holding both words gets direction 3, and one holding neither keeps
                        // the default 0.
                        if (label.contains("To")) {
                            shareEntry.direction = 3;
                        } else if (label.contains("From")) {
                            shareEntry.direction = 4;
                        }
                        // Only digits, "?", "!" and "." are kept, e.g. "To +12-34" becomes "1234".
                        shareEntry.phoneNumber = label.replaceAll("[^0-9?!\\.]", "");
                    }
                    shareEntry.shareType = 2;
                    shareEntry.label = "Global Calling Credits";
                    shareList.add(shareEntry);

                    Log.d("HistoryFragment", "ShareHistory: " + shareEntry.label + " " + shareEntry.remarks + " " + shareEntry.shareType + " " + shareEntry.direction + " " + shareEntry.shareAmount);
                }

            }
        }
    }

    private void parsePaymentHistory(String result) {
        // Rewriting "</br>" to "<br/>" lets either separator split the rows.
        result = result.replaceAll("</br>", "<br/>");
        String msgArr[] = result.split("<br/>");

        if (msgArr.length > 1) {
            for (int i = 1; i < msgArr.length; i++) {
                String[] subArr = msgArr[i].split(",");
                PaymentEntry paymentEntry = new PaymentEntry();

                // Each row needs at least two comma fields, description then amount; a non-numeric
                // amount throws NumberFormatException.
                if (subArr.length > 1) {
                    paymentEntry.description = subArr[0];
                    paymentEntry.title = "Global Calling Credits";
                    paymentEntry.paymentType = 2;
                    paymentEntry.amount = Long.parseLong(subArr[1].trim());

                    paymentList.add(paymentEntry);

                    Log.d("HistoryFragment", "PaymentHistory: " + paymentEntry.title + " " + paymentEntry.description + " " + paymentEntry.paymentType + " " + paymentEntry.amount);
                }

            }
        }
        // The sort covers the whole paymentList, not just these rows, largest amount first; e.g.
        // amounts 5, 20 and 10 become 20, 10 and 5.
        Collections.sort(paymentList, new PaymentComparator());
    }

    /**
     * Skips the first two rows. Every later row is added, even a blank one, which gives an entry
     * with an empty title. Fields missing from a row keep their defaults: null text and amount 0.
     */
    private void parsePaymentRecords(String result) {
        String[] msgArr = result.trim().split("<br/>");

        if (msgArr.length > 2) {
            for (int i = 2; i < msgArr.length; i++) {
                PaymentEntry paymentEntry = new PaymentEntry();
                String[] fields = msgArr[i].split(",");
                if (fields.length > 0) {
                    paymentEntry.title = fields[0];
                }
                // Field 0 is the title, field 3 the description and field 6 the amount; fields 1,
                // 2, 4 and 5 are not read.
                if (fields.length >= 4) {
                    paymentEntry.description = fields[3];
                }

                paymentEntry.paymentType = 1;

                if (fields.length >= 7) {
                    // A non-numeric amount throws NumberFormatException, which ends the parse.
                    paymentEntry.amount = Long.parseLong(fields[6].trim());
                }

                Log.d("HistoryFragment", "PaymentHistory: " + paymentEntry.title + " " + paymentEntry.description + " " + paymentEntry.paymentType + " " + paymentEntry.amount);
                paymentList.add(paymentEntry);
            }
        }
    }

    /**
     * Skips the first two rows; every later row is added and is read as label, source,
     * destination, amount and remarks.
     */
    private void parseShareHistory(String result) {
        String[] msgArr = result.trim().split("<br/>");


        if (msgArr.length > 2) {
            for (int i = 2; i < msgArr.length; i++) {
                ShareEntry shareEntry = new ShareEntry();
                String[] fields = msgArr[i].split(",");
                if (fields.length > 0) {
                    shareEntry.label = fields[0];
                }
                String source= "";
                String destination= "";
                if (fields.length >= 2) {
                    source = fields[1];
                }
                if(fields.length>=3){
                    destination= fields[2];
                }

                // Direction depends on which end equals the stored username, trimmed and compared
                // case-insensitively. A source match means shared to the destination (3), a
                // destination match means received from the source (4); with neither, direction
                // stays 0 and phoneNumber stays null.
                if(source!=null && PreferenceStore.getString("username","").equalsIgnoreCase(source.trim())){
                    shareEntry.direction= 3;
                    shareEntry.phoneNumber= destination.replaceAll("[^0-9?!\\.]","");
                }else if(destination!=null && PreferenceStore.getString("username","").equalsIgnoreCase(destination.trim())){
                    shareEntry.direction= 4;
                    shareEntry.phoneNumber= source.replaceAll("[^0-9?!\\.]","");
                }

                if (fields.length >= 4) {
                    // A non-numeric amount throws NumberFormatException, which ends the parse.
                    shareEntry.shareAmount = Long.parseLong(fields[3].trim());
                }
                if (fields.length >= 5) {
                    shareEntry.remarks = fields[4].trim();
                }


                shareEntry.shareType = 1;
                Log.d("HistoryFragment", "ShareHistory: " + shareEntry.label + " " + shareEntry.remarks + " " + shareEntry.shareType + " " + shareEntry.direction + " " + shareEntry.shareAmount);
                shareList.add(shareEntry);

            }
        }

        // The sort covers the whole shareList, credit rows included, largest amount first.
        Collections.sort(shareList, new ShareComparator());

        for (int i = 0; i < shareList.size(); i++) {
            Log.d("Payment History", shareList.get(i).shareAmount + "");
        }
    }

    /**
     * Sorts largest amount first by swapping the arguments of Long.compare; e.g. amounts 5 and 20
     * give Long.compare(20, 5) = 1, so 5 sorts after 20. Every element must be a PaymentEntry or
     * the cast throws.
     */
    public final class PaymentComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return Long.compare(((PaymentEntry) o2).amount, ((PaymentEntry) o1).amount);
        }
    }

    /**
     * Works like PaymentComparator, on ShareEntry.shareAmount.
     */
    public final class ShareComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return Long.compare(((ShareEntry) o2).shareAmount, ((ShareEntry) o1).shareAmount);
        }
    }

    /**
     * Switches to the payment category and reloads it, but only when online; offline it does
     * nothing at all.
     */
    public void showPaymentTab() {
        if (PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
            progressOverlay.show();
            adapter.loading = true;
            adapter.notifyDataSetChanged();
            // the selection this makes is not the user's, so it does not show the search button
            ignoreSelection |= historySpinner.getSelectedItemPosition() != 0;
            historySpinner.setSelection(0);
            adapter.tab = 3;
            setSearchVisibility(View.GONE);
            loadPaymentHistory();
        }
    }

    /**
     * Mirrors showPaymentTab for the credit share category: position 1, tab 4 and
     * loadShareHistory.
     */
    public void showCreditShareTab() {
        if (PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
            progressOverlay.show();
            adapter.loading = true;
            adapter.notifyDataSetChanged();
            ignoreSelection |= historySpinner.getSelectedItemPosition() != 1;
            historySpinner.setSelection(1);
            adapter.tab = 4;
            setSearchVisibility(View.GONE);
            loadShareHistory();
        }
    }

    /**
     * Does nothing when the fragment has no activity. The dialog's button dismisses the dialog
     * held in errorDialog, and if build() returns null nothing is shown.
     */
    private void showErrorDialog(String title, String message) {
        if (getActivity() != null) {
            DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
            builder.title = title;
            builder.message = message;
            builder.type = DialogProvider.DialogType.ERROR;
            builder.listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.dismiss();
                }
            };
            errorDialog = builder.build();
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

}
