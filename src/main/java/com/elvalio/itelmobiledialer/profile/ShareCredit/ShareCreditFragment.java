/*
 * Lets the user send part of their balance to another number, either as a calling plan or as a
 * global calling credit amount. onCreateView wires the country picker, contact picker, plan picker
 * and the activity-owned purchase button. onActivityResult fills the number, country and
 * selectedPackage from the pickers' results. The purchase click starts either a RechargeService
 * task or a BundleSubscriptionClient request. The latter reports back through onStatus2 or
 * onStatusMessage2, which show the outcome dialog and clear the form. updateBalanceView switches
 * between the share form and a recharge prompt according to SIPProvider.accountBalance.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.apsalar.sdk.Apsalar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.ProgressOverlay;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseAdapter;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseAdapterNotifier;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseFragment;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.profile.api.RechargeService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/*
* Main ShareCredit Fragment: Contains views, Onclick Listeners for sharing credit.
 */
public final class ShareCreditFragment extends Fragment implements ProfileListener {

    /**
     * The three request codes only need to differ from each other so onActivityResult can tell
     * which picker returned.
     */
    private int countryRequestCode = 110;
    private int contactRequestCode = 115;
    private int packageRequestCode = 167;
    private RelativeLayout selectedPlanLayout;
    private LinearLayout selectedCountryLayout;
    private EditText dialedNumberInput;
    private ImageView countryFlagView, addContactButton;
    private TextView countryNameText, browsePlanText, titleText;
    /**
     * Passed to BundleSubscriptionClient as its handler; nothing in this class assigns it, so it
     * is null when passed.
     */
    private Handler handler;
    /**
     * Set from the package picker's "isGlobalCallingCredit" extra. It chooses the RechargeService
     * path instead of the package-subscription path on purchase.
     */
    private boolean isGlobalCalling;
    /**
     * Holds whichever dialog was built last; every dismiss listener closes the dialog this field
     * refers to at click time.
     */
    Dialog dialog;
    private Button purchaseButton, buyButton;
    View rootView;
    String registrationId, userName;
    ProgressOverlay progressHelper;
    BundleSubscriptionClient shareTask;

    CustomProgressbarAirtel progressBar;

    /**
     * Captured when a share is sent so the later result dialogs can name what was sent and to
     * whom, even though the input may have changed meanwhile.
     */
    String recipientNumber="";
    String shareDescription="";
    /**
     * Holds the chosen plan; name, serial and type stay null until a package result arrives, which
     * makes the purchase check fail with the fill-up toast.
     */
    PackageInfo selectedPackage;

    public ShareCreditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_share_credit, container, false);

        // Both share paths later send registrationId, taken from the activity, as the password
        // argument.
        userName = ((MyProfileActivity)getActivity()).username;
        registrationId = ((MyProfileActivity)getActivity()).registrationId;
        // Starts with an empty PackageInfo so purchase-time checks on selectedPackage.name never
        // dereference a null object.
        selectedPackage = new PackageInfo();

        progressBar = rootView.findViewById(R.id.progressBar);
        progressHelper=new ProgressOverlay(rootView);

        //Select County for Share Credit
        selectedCountryLayout =rootView.findViewById(R.id.ll_selected_country);
        // Opens the country list; the chosen country comes back to onActivityResult under
        // countryRequestCode.
        selectedCountryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), CountrySelectionActivity.class), countryRequestCode);

            }
        });

        //Select Package for Sharing Credit
        selectedPlanLayout =rootView.findViewById(R.id.relative_layout_selected_plan);
        selectedPlanLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A number is required before browsing plans, and the number is forwarded to the
                // plan screen as the "number" extra.
                if(dialedNumberInput.length()==0){
                    Toast.makeText(getActivity(), R.string.set_the_number_to_share_credit_first, Toast.LENGTH_SHORT).show();
                }
                else if(dialedNumberInput.getText().toString().replaceAll("\\D","").equals(userName)){
                    Toast.makeText(getActivity(), "You shall not be able to share credit to yourself.", Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(getActivity(), ShareCreditPackageSelectionActivity.class);
                    intent.putExtra("number", dialedNumberInput.getText().toString());
                    startActivityForResult(intent, packageRequestCode);

                }

            }
        });

        //Recipient number input
        dialedNumberInput = rootView.findViewById(R.id.dialedNumber);

        countryFlagView = rootView.findViewById(R.id.country_flag_imageview);
        countryNameText = rootView.findViewById(R.id.country_name_textview);

        // Keeps the flag and country name in step with what is typed.
        dialedNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only the full text after an optional leading '+' is looked up. "+44" matches the
                // key "44", but "+4412" does not, and then the flag already shown stays as it was.
                String enteredNumberString =s.toString();
                if(enteredNumberString.startsWith("+")) enteredNumberString = enteredNumberString.substring(1);
                if (enteredNumberString.length() > 0){
                    Country country = CountryCodes.countriesByCode.get(enteredNumberString);
                    if(country != null) {
                        countryFlagView.setVisibility(View.VISIBLE);
                        countryFlagView.setImageResource(country.flagResId);
                        countryNameText.setText(country.countryName);
                    }
                }

                else{
                    countryFlagView.setVisibility(View.GONE);
                    countryNameText.setText(getString(R.string.pick_a_country));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()==0){
                    countryFlagView.setVisibility(View.GONE);
                    countryNameText.setText(getString(R.string.pick_a_country));

                }
            }
        });


        browsePlanText=rootView.findViewById(R.id.text_view_browse_plan);
        //AddContact Button
        addContactButton=rootView.findViewById(R.id.imageview_add_contact_share_credit);
        // The member picker returns "phonenumber" and "name" extras, handled under
        // contactRequestCode.
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), ShareCreditMemberSelectionActivity.class), contactRequestCode);

            }
        });

        //Button for Sharing Credit
        purchaseButton = getActivity().findViewById(R.id.buttonPurchase);
        purchaseButton.setVisibility(View.VISIBLE);
        purchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: self-share, then connectivity, then plan and number
                // present. Only when all three pass is a request sent.
                if (dialedNumberInput.getText().toString().replaceAll("\\D","").equals(userName)) {
                    Toast.makeText(getActivity(), "You shall not be able to share credit to yourself.", Toast.LENGTH_LONG).show();
                }
                else if (!PhoneNumberFormatter.isNetworkAvailable(getActivity())) {
                    DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                    builder.cancelable = false;
                    builder.title = getString(R.string.limited_connectivity_title);
                    builder.message = getString(R.string.error_title_no_internet);
                    builder.type = DialogProvider.DialogType.ERROR;
                    builder.listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The null check matters because the listener reads the shared field
                            // when clicked, not the dialog built here.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    };
                    dialog = builder.build();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                else if (selectedPackage.name != null && selectedPackage.name.length() != 0 && dialedNumberInput.length() != 0) {

                    if(isGlobalCalling){
                        // The regex keeps only digits, '?', '!' and '.', so a type such as "Rs
                        // 10.50" gives the amount "10.50".
                        Log.d("ShareCredit","Staring Global Calling credit share for amount: "+selectedPackage.type.replaceAll("[^0-9?!\\.]", ""));
                        RechargeService shareUsingRechargeLogic = new RechargeService(getActivity());
                        String url = BundleManager.addFundUrl;
                        String user = userName;
                        String password = registrationId;
                        // The typed number is formatted with the device's calling code before
                        // sending, while the raw text is kept for the dialogs.
                        String recipient = PhoneNumberFormatter.formatNumber(dialedNumberInput.getText().toString(), CountryCodeProvider.getCallingCode());
                        String amount = selectedPackage.type.replaceAll("[^0-9?!\\.]", "");
                        Log.d("Jdoe", "Requesting Transfer Balance: User: " + user + " ServerURi: " + url + " amount: " + amount + " PintoRecharge: " + recipient);

                        // The recipient and amount are set on the service as fields and also
                        // passed as task arguments.
                        shareUsingRechargeLogic.recipientMsisdn = recipient;
                        shareUsingRechargeLogic.creditAmount = amount;
                        // On HONEYCOMB and later, AsyncTask runs tasks one after another by
                        // default, so the thread pool executor lets this task run alongside
                        // others.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            shareUsingRechargeLogic.new RechargeTask(url, user, password,4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recipient, amount);
                        else
                            shareUsingRechargeLogic.new RechargeTask(url, user, password,4).execute(recipient, amount);

                        recipientNumber = dialedNumberInput.getText().toString();
                        shareDescription = "Global Calling Credit of " + selectedPackage.type;
                    }
                    else {
                        Log.d("ShareCredit","Starting package Share for packageID: "+selectedPackage.serial+" PackageName: "+selectedPackage.name);
                        // The overlay is shown only on this path; it is hidden in onStatus2 or
                        // onStatusMessage2, which this fragment receives as the client's listener.
                        progressHelper.show();
                        // This fragment is passed as the ProfileListener, so the request's outcome
                        // arrives in onStatus2 or onStatusMessage2.
                        shareTask = new BundleSubscriptionClient(getActivity(),handler,userName,registrationId,null,ShareCreditFragment.this,null);
                        String packageId = selectedPackage.serial;
                        String shareTo = PhoneNumberFormatter.formatNumber(dialedNumberInput.getText().toString(), CountryCodeProvider.getCallingCode());
                        // The package serial and the formatted recipient are set as fields before
                        // the task starts, since the task is given only the number 9.
                        shareTask.packageId=packageId;
                        shareTask.sharedWithClient=shareTo;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            shareTask.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 9);
                        else
                            shareTask.new RequestTask().execute( 9);

                        recipientNumber = dialedNumberInput.getText().toString();
                        shareDescription = selectedPackage.name;
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.please_fill_up_all, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Recharge Button
        buyButton = rootView.findViewById(R.id.buttonBuy);
        // Jumps to the purchase tab with one option preselected.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Assumes the pager's item 1 is a PurchaseFragment and the activity is a
                // MyProfileActivity.
                PurchaseFragment purchaseFragment = (PurchaseFragment)(((MyProfileActivity)getActivity()).pagerAdapter.getItem(1));
                PurchaseAdapter adapter = purchaseFragment.adapter;
                // Only odd indices change: index 1 becomes checked and every other odd index is
                // cleared. For six entries, 1 is true, 3 and 5 are false, and 0, 2 and 4 keep
                // their values.
                for(int i=0;i<adapter.checkedStates.size();i++){
                    if (i % 2 != 0) {
                        if(i==1){
                            adapter.checkedStates.set(i, true);
                        }
                        else adapter.checkedStates.set(i, false);
                    }
                }
                // The adapter is told to refresh 50 ms later on the main thread, after the checked
                // states have been updated.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new PurchaseAdapterNotifier(adapter), 50);
                ((MyProfileActivity)getActivity()).tabLayout.getTabAt(1).select();

            }
        });

        titleText = rootView.findViewById(R.id.textview_title);

        // Called here as well as in onResume so the first layout already matches the balance.
        updateBalanceView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBalanceView();
    }

    /*
   * Updates the account balance view
    */
    public void updateBalanceView(){

        Log.d("ShareCreditFragment", "balancetext: " + SIPProvider.accountBalance);

        // A null or empty balance counts as too low. A balance below 4.5, such as "3.2", shows the
        // recharge prompt, while "5" shows the share form.
        if(SIPProvider.accountBalance==null||SIPProvider.accountBalance.length()==0||Float.parseFloat(SIPProvider.accountBalance)<4.5) {
            // The low-balance branch hides every share control, including the activity's purchase
            // button, and leaves only the buy button.
            dialedNumberInput.setVisibility(View.GONE);
            browsePlanText.setVisibility(View.GONE);
            addContactButton.setVisibility(View.GONE);
            countryFlagView.setVisibility(View.GONE);
            countryNameText.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
            titleText.setText(R.string.you_dont_seem_to_have_much_balance_recharge_now);
            buyButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_line_one).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_line_Two).setVisibility(View.GONE);
            selectedCountryLayout.setVisibility(View.GONE);
            selectedPlanLayout.setVisibility(View.GONE);

        }
        else {
            // The other branch restores every control hidden by the low-balance branch and hides
            // the buy button.
            dialedNumberInput.setVisibility(View.VISIBLE);
            browsePlanText.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.VISIBLE);
            countryFlagView.setVisibility(View.VISIBLE);
            countryNameText.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.VISIBLE);
            titleText.setText(R.string.now_gift_your_airteltalk_friend_s_calling_credits_or_special_calling_plans_using_your_pay_as_you_go_balance);
            buyButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.view_line_one).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_line_Two).setVisibility(View.VISIBLE);
            selectedCountryLayout.setVisibility(View.VISIBLE);
            selectedPlanLayout.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("Lena",requestCode+" "+resultCode);

        // Only RESULT_OK results carry picker data; resultCode 9 is handled separately below, and
        // any other result only triggers the keyboard hiding.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==countryRequestCode){
                Country country = intent.getParcelableExtra("KEY_COUNTRY");
                if (country != null){
                    countryFlagView.setImageResource(country.flagResId);
                    countryFlagView.setVisibility(View.VISIBLE);
                    countryNameText.setText(country.countryName);
                    // Writing "+" plus the dial code also fires the text watcher, and placing the
                    // cursor at the end lets the user type the rest.
                    dialedNumberInput.setText("+" + country.dialCode);
                    dialedNumberInput.setSelection(dialedNumberInput.getText().length());
                }
            }
            else if(requestCode==contactRequestCode){
                String number = intent.getStringExtra("phonenumber");
                String name = intent.getStringExtra("name");
                // The input gets the number as returned, while the '+' is added below only to the
                // local copy used for parsing.
                dialedNumberInput.setText(number);
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    // Parsing with an empty region needs the number in international form, so a
                    // '+' is added when missing; "4420..." becomes "+4420...".
                    if(!number.startsWith("+")){
                        number="+"+number;
                    }
                    int countryCode =phoneNumberUtil.parse(number, "").getCountryCode();
                    Country country = CountryCodes.countriesByCode.get(""+countryCode);
                    if(country!=null){
                        countryFlagView.setVisibility(View.VISIBLE);
                        countryFlagView.setImageResource(country.flagResId);
                        countryNameText.setText(country.countryName);
                    }

                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

            }
            else if (requestCode==packageRequestCode){
                // Absent extras give false for isGlobalCalling and null for the package fields.
                isGlobalCalling=intent.getBooleanExtra("isGlobalCallingCredit",false);
                selectedPackage.name = intent.getStringExtra("packageName");
                selectedPackage.serial = intent.getStringExtra("packageID");
                selectedPackage.type = intent.getStringExtra("packageValue");

                browsePlanText.setText(selectedPackage.name);

                // Re-runs the balance check so the form's visibility matches the current balance
                // after returning from the plan screen.
                updateBalanceView();
            }


        }
        else if(resultCode==9){
            String title = getString(R.string.not_an_airtel_talk_user);
            String message = getString(R.string.is_not_airtel_talk_user);
            if(getActivity() != null){
                DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                builder.title = title;
                builder.message = message;
                builder.type = DialogProvider.DialogType.ERROR;
                builder.listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                dialog = builder.build();
                if(dialog != null){
                    dialog.show();
                }

            }

        }
        // Hide the soft keyboard shortly after returning
        Handler h = new Handler();
        // After 50 ms the soft keyboard is hidden if a view has focus; this runs after every
        // result, whatever its code.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        },50);

    }

    @Override
    public void onStatus2(final int status) {
        // A Handler on the main looper runs its Runnable on the UI thread, so the overlay is
        // hidden there whichever thread called this method.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHelper.hide();
            }
        }, 50);
        // Only 71 and 81 are handled. Any other status just hides the progress overlay.
        switch (status) {
            case 71:
                // The analytics event is skipped when the "is_singtel_user" preference is true.
                if(!PreferenceStore.getBoolean("is_singtel_user",false)) {
                    Apsalar.event(getString(R.string.apsalar_event_share_credit_success), "SenderMSISDN", (PreferenceStore.getString("username", "")), "RecipientMSISDN", (dialedNumberInput.getText().toString()), "Pack", (selectedPackage.name));
                }
                h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Credit sharing successful";
                        // The message uses shareDescription and recipientNumber captured at send
                        // time. For a plan named "Gold 100" sent to "+4420...", it names both.
                        builder.message = String.format("Your attempt to share %s with %s has been successful. Your account has been debited for the same.",shareDescription,recipientNumber);

                        builder.type = DialogProvider.DialogType.GREEN;
                        // The form is cleared 50 ms later, after the dialog has been prepared.
                        Handler h1 = new Handler(Looper.getMainLooper());
                        h1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetForm();
                            }
                        }, 50);
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        };
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                        ((MyProfileActivity)getActivity()).updateShareCreditTabs();
                    }
                }, 50);
                break;
            // On failure the form is left filled so the user can retry without re-entering
            // anything.
            case 81:
                Handler h4 = new Handler(Looper.getMainLooper());
                h4.postDelayed(new Runnable() {
                    public void run() {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Credit sharing failed";
                        builder.message = String.format("Your attempt to share %s with %s has failed. Please try again later.",shareDescription,recipientNumber);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        };
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }, 50);
                break;
        }

    }

    @Override
    public void onStatusMessage2(final int status, final String message) {

        // Same main-looper hiding of the progress overlay as in onStatus2.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressHelper.hide();
            }
        }, 50);
        // Status 71 behaves like onStatus2, except there is no analytics event and no tab refresh.
        switch (status) {
            case 71:

                h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Credit sharing successful";
                        builder.message = String.format("Your attempt to share %s with %s has been successful. Your account has been debited for the same.",shareDescription,recipientNumber);

                        builder.type = DialogProvider.DialogType.GREEN;
                        Handler h1 = new Handler(Looper.getMainLooper());
                        h1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetForm();
                            }
                        }, 50);

                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        };
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }, 50);

                break;
            case 81:
                Handler h4 = new Handler(Looper.getMainLooper());
                h4.postDelayed(new Runnable() {
                    public void run() {
                        DialogProvider.DialogBuilder builder = DialogProvider.create(getActivity());
                        builder.title = "Credit Sharing Failed";
                        // On failure the dialog shows the message passed in by the caller instead
                        // of a built-in sentence.
                        builder.message = message;
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        };
                        dialog = builder.build();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }, 50);
                break;


        }


    }

    /**
     * Replacing selectedPackage with an empty PackageInfo makes the next purchase click fail the
     * plan check until a plan is picked again.
     */
    public void resetForm(){
        browsePlanText.setText(getString(R.string.browse_plan));
        dialedNumberInput.setText("");
        selectedPackage = new PackageInfo();
    }

    /**
     * The purchase button belongs to the activity, so this page shows it when it becomes the
     * visible page and hides it when the user moves away.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is not yet visible, the button is left unchanged; otherwise it is
        // shown and then hidden if the page is not visible to the user.
        if(isVisible()){
            getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.VISIBLE);
            if(!isVisibleToUser)
                getActivity().findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        }
    }

}
