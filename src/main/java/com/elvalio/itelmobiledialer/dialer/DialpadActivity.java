/*
 * Runs a phone dialpad screen: a twelve-key grid feeds characters into a NumberView, and two text
 * watchers react to each edit. The first watcher shows a country flag and name when the text
 * starts with "+" or "00" plus a short calling code. The second enables the contact button and
 * starts a background rate lookup whose result appears in a popup above the input. The call button
 * checks the typed number and either hands it to CallLauncher or recalls the last dialed number,
 * while local broadcasts can clear the field, set the number, toggle the call button or start a
 * call. The two popups are static fields created anew in each onCreate, and the countryPicked flag
 * is shared between the country picker result and the first watcher.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.airteltalk.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallLauncher;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.util.RateHelper;
import com.elvalio.itelmobiledialer.util.ApiClient;
import com.elvalio.itelmobiledialer.util.Toaster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class DialpadActivity extends Activity {
    protected static final String TAG = "DialpadActivity";

    /**
     * Endpoint for the rate lookup, built from DialerService.baseUrl and read only by
     * RateCheckTask.queryRate.
     */
    private static final String rateUrl = DialerService.baseUrl + "/api/checkRate.jsp";
    /**
     * Holds the rate, its unit and a progress bar; shown by RateCheckTask above the input, and
     * dismissed on pause, on resume, when the input empties, or when a lookup fails.
     */
    public static PopupWindow rateWindow;

    /**
     * Popup with the add-contact, go-to-contact and send-IM actions, toggled by the contact
     * button; optionsShowing mirrors whether it was last opened or closed by that button.
     */
    public static PopupWindow optionsWindow;
    private static Fragment fragment = null;
    /**
     * Matched in onActivityResult to tell the country picker's result apart from any other result.
     */
    private int countrySelectRequestCode = 110;
    ImageView callButton;
    ProgressView progressBar;
    private ImageView backspaceButton;
    private ImageView dialpadBackButton;
    private ImageView contactButton;
    NumberView numberInput;
    TextView rateText;

    private Handler handler;
    private String username;
    Dialog dialog;
    public SharedPreferences preferences;

    RateHelper helper;
    TextView centsPerMinText;

    private TextView addToContactAction;
    private TextView goToContactAction;
    private TextView sendImAction;
    private LinearLayout selectedCountryLayout;
    /**
     * Reset to false in onResume, so the next contact-button tap after resuming always tries to
     * open the options popup.
     */
    private boolean optionsShowing = false;
    ImageView countryFlag;
    TextView countryName;

    /**
     * Registered in onCreate on a local broadcast filter and unregistered in onDestroy. The extras
     * are checked in a fixed order and only the first matching key acts, so a bundle carrying both
     * the reset and update keys only clears the field.
     */
    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    numberInput.setText("");
                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setDialedNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    callButton.setEnabled(bundle
                            .getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (bundle.containsKey("startcall")) {
                    // Unlike the call button, this path skips the format check: a number over 22
                    // characters gets an alert, an empty one recalls the last dialed number into
                    // the field without calling, and anything else is dialed at once.
                    String extensionNumber = bundle.getString("startcall");

                    if (extensionNumber.length() > 22) {
                        String message = getString(R.string.dialed_number_too_long);

                        AlertDialog.Builder builder = new AlertDialog.Builder(DialpadActivity.this);
                        builder.setMessage(message);
                        builder.setNeutralButton(android.R.string.ok, null);
                        Log.d("RateFragment", "Showing alert dialog: " + message);
                        builder.create().show();
                    } else if (extensionNumber.length() == 0) {
                        DataHelper dataHelper = DataHelper.getInstance(DialpadActivity.this);
                        String lastCallNumber = dataHelper.getLastCallNumber();
                        // With no stored last number, an empty start request does nothing at all.
                        if (lastCallNumber.length() != 0) {
                            setDialedNumber(lastCallNumber);
                        }

                    } else {
                        CallLauncher.placeCall(DialpadActivity.this, extensionNumber, true);
                    }
                }
            }
        }
    };

    private String pendingText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);
        // Created on the main thread; popup dismissals and rate display updates are posted through
        // it.
        handler = new Handler();
        helper = new RateHelper();
        // Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(resetReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Private preferences file whose user_country_code entry normalizeNumber uses to replace a
        // leading 0.
        preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // instantiate rate popup window
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        View popupContentView = inflater.inflate(R.layout.popup_rate_window_layout, null);
        rateWindow = new PopupWindow(popupContentView, width, height);
        // Closes the popup window when touch outside of it - when looses focus
        rateWindow.setOutsideTouchable(true);
        rateWindow.setTouchable(true);

        // A non-null background is what lets an outside touch dismiss a PopupWindow on older
        // platform versions.
        rateWindow.setBackgroundDrawable(new BitmapDrawable());


        countryFlag = findViewById(R.id.country_flag_imageview);
        countryName = findViewById(R.id.country_name_textview);

        // instantiate options popup window
        int options_popup_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int options_popup_height = WindowManager.LayoutParams.WRAP_CONTENT;
        View options_popup_contentView = inflater.inflate(R.layout.popup_dialpad_options_layout, null);
        optionsWindow = new PopupWindow(options_popup_contentView, options_popup_width, options_popup_height);
        // Closes the popup window when touch outside of it - when looses focus
        optionsWindow.setOutsideTouchable(true);
        optionsWindow.setTouchable(true);

        optionsWindow.setBackgroundDrawable(new BitmapDrawable());

        // These views belong to the rate popup's content, not the activity layout, so they are
        // looked up through popupContentView.
        rateText = popupContentView.findViewById(R.id.rate);
        centsPerMinText = popupContentView.findViewById(R.id.cents_per_min);
        progressBar = popupContentView.findViewById(R.id.progressBar);
        numberInput = findViewById(R.id.dialedNumber);
        // Country detection watcher: it looks up the digits after the international prefix and
        // updates the flag and name, but never hides them on a failed match.
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Matches "+" followed by one to three digits, for example "+44" looks up "44". An
                // unknown code leaves the current flag and name unchanged.
                if (s.toString().startsWith("+") && s.length() > 1 && s.length() < 5 && !countryPicked) {
                    String countryCodeStr = s.toString().substring(1);
                    Country country = CountryCodes.countriesByCode.get(countryCodeStr);
                    if (country != null) {
                        countryFlag.setImageResource(country.flagResId);
                        countryFlag.setVisibility(View.VISIBLE);
                        countryName.setText(country.countryName);
                    }
                } else if (s.toString().startsWith("00") && s.length() > 2 && s.length() < 6 && !countryPicked) {
                    String countryCodeStr = s.toString().substring(2);
                    Country country = CountryCodes.countriesByCode.get(countryCodeStr);
                    if (country != null) {
                        countryFlag.setImageResource(country.flagResId);
                        countryFlag.setVisibility(View.VISIBLE);
                        countryName.setText(country.countryName);
                    }
                } else {
                    // Also reached when countryPicked is true: the picker's own setText arrives
                    // here with the flag set, so that edit skips the lookup and clears the flag,
                    // and later edits are looked up again.
                    countryPicked = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Read once at creation and sent as the first rate query parameter.
        username = PreferenceStore.getString("username", "");
        TextView textNumber, textLetter;
        View child;
        TableLayout tableLayout = findViewById(R.id.tableLayout);
        // Counts cells row by row across the table, so the key labels follow the layout's cell
        // order; any cell past the twelfth keeps its layout text but still gets both listeners.
        int buttonNumber = 1;
        for (int row = 0; row < tableLayout.getChildCount(); row++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
            for (int column = 0; column < tableRow.getChildCount(); column++) {
                child = tableRow.getChildAt(column);
                textNumber = child.findViewById(R.id.textNumber);
                textLetter = child.findViewById(R.id.textLetter);
                switch (buttonNumber) {
                    case 1:
                        textNumber.setText("1");
                        textLetter.setText(getString(R.string.sixSpace));
                        break;
                    case 2:
                        textNumber.setText("2");
                        textLetter.setText("ABC");
                        break;
                    case 3:
                        textNumber.setText("3");
                        textLetter.setText("DEF ");
                        break;
                    case 4:
                        textNumber.setText("4");
                        textLetter.setText("GHI ");
                        break;
                    case 5:
                        textNumber.setText("5");
                        textLetter.setText("JKL");
                        break;
                    case 6:
                        textNumber.setText("6");
                        textLetter.setText("MNO ");
                        break;
                    case 7:
                        textNumber.setText("7");
                        textLetter.setText("PQRS");
                        break;
                    case 8:
                        textNumber.setText("8");
                        textLetter.setText("TUV");
                        break;
                    case 9:
                        textNumber.setText("9");
                        textLetter.setText("WXYZ");
                        break;
                    case 10:
                        textNumber.setText("*");
                        textLetter.setText("");
                        break;
                    case 11:
                        textNumber.setText("0");
                        textLetter.setText("+");
                        break;
                    case 12:
                        textNumber.setText("#");
                        textLetter.setText("");
                        break;

                }
                // The digit is read back from the tapped cell's own label, so the listener needs
                // no per-key state.
                child.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        TextView textNumber = v.findViewById(R.id.textNumber);
                        if (textNumber != null) {
                            appendDigit(textNumber.getText().toString());
                            numberInput.requestFocus();
                        }

                    }
                });
                // A long press on 0 inserts "+"; any other key inserts its digit just as a tap
                // would. Returning true consumes the event, so no tap follows.
                child.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {
                        TextView textNumber = v.findViewById(R.id.textNumber);
                        if (textNumber != null) {
                            String digitStr = textNumber.getText().toString();
                            if (digitStr.equals("0")) {
                                digitStr = "+";
                            }
                            appendDigit(digitStr);
                            numberInput.requestFocus();
                        }

                        return true;
                    }
                });
                buttonNumber++;
            }

        }

        selectedCountryLayout = findViewById(R.id.ll_selected_country);
        // Opens the country picker; the chosen country comes back through onActivityResult with
        // countrySelectRequestCode.
        selectedCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DialpadActivity.this, CountrySelectionActivity.class);
                startActivityForResult(intent, countrySelectRequestCode);

            }
        });

        backspaceButton = findViewById(R.id.bDialPadBack);
        // Long press clears the whole number; returning true stops the single-character delete
        // from also running.
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                setDialedNumber("");
                return true;
            }
        });
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteDigit();
            }
        });

        callButton = findViewById(R.id.imageButtonCall);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is not dialed: the first press fills in the last dialed number
                // and a second press calls it. With no history, an error dialog is shown instead.
                String dialedNumber = numberInput.getText().toString();
                if (TextUtils.isEmpty(dialedNumber)) {
                    DataHelper dataHelper = DataHelper.getInstance(DialpadActivity.this);
                    String lastCallNumber = dataHelper.getLastCallNumber();
                    if (lastCallNumber.length() != 0) {
                        setDialedNumber(lastCallNumber);
                    } else {
                        // The dismiss listener reads the dialog field when clicked, so it closes
                        // the dialog built just below, which is assigned after the listener is
                        // set.
                        dialog = null;
                        DialogProvider.DialogBuilder builder = DialogProvider.create(DialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = getString(R.string.numberNotFound);
                        builder.message = getString(R.string.notLastDialedNumber);
                        builder.listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        };
                        dialog = builder.build();
                        dialog.show();
                    }
                } else {
                    try {
                        // 3 to 15 characters; '#' may only appear as the last character, '*' codes must end with '#'
                        boolean isNumberValid = (!dialedNumber.startsWith("#")) && (!dialedNumber.startsWith("*") || dialedNumber.endsWith("#")) && dialedNumber.length() >= 3 && dialedNumber.length() <= 15 && (!dialedNumber.contains("#") || (dialedNumber.indexOf('#') == (dialedNumber.length() - 1)));
                        if (isNumberValid) {
                            if (dialedNumber.length() > 22) {
                                String message = getString(R.string.dialed_number_too_long);

                                AlertDialog.Builder builder = new AlertDialog.Builder(DialpadActivity.this);
                                builder.setMessage(message);
                                builder.setNeutralButton(android.R.string.ok, null);
                                Log.d("RateFragment", "Showing alert dialog: " + message);
                                builder.create().show();
                            } else if (dialedNumber.length() == 0) {
                                DataHelper dataHelper = DataHelper.getInstance(DialpadActivity.this);
                                String lastCallNumber = dataHelper.getLastCallNumber();
                                if (lastCallNumber.length() != 0) {
                                    setDialedNumber(lastCallNumber);
                                }

                            } else {
                                // The number goes to CallLauncher as typed, without
                                // normalizeNumber.
                                CallLauncher.placeCall(DialpadActivity.this, dialedNumber, true);
                            }
                        } else {
                            dialog = null;
                            DialogProvider.DialogBuilder builder = DialogProvider.create(DialpadActivity.this);
                            builder.type = DialogProvider.DialogType.ERROR;
                            builder.title = getString(R.string.invalidNumber);
                            builder.message = getString(R.string.makeSureNumberIsCorrect);
                            builder.listener = new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            };
                            dialog = builder.build();
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        dialog = null;
                        DialogProvider.DialogBuilder builder = DialogProvider.create(DialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = getString(R.string.invalidNumber);
                        builder.message = getString(R.string.makeSureNumberIsCorrect);
                        builder.listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        };
                        dialog = builder.build();
                        dialog.show();
                    }
                }
            }
        });

        dialpadBackButton = findViewById(R.id.dialpad_back);
        dialpadBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contactButton = findViewById(R.id.buttonContact);
        // Starts disabled; the second text watcher enables it while the input has text.
        contactButton.setEnabled(false);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!optionsShowing) {
                    // With TOP|LEFT gravity, the x and y are screen offsets, so the popup's
                    // top-left sits at the contact button's right edge and top.
                    optionsWindow.showAtLocation(numberInput, Gravity.TOP | Gravity.LEFT,
                            getScreenBounds(contactButton).right, getScreenBounds(contactButton).top);
                    optionsShowing = true;
                } else {
                    optionsWindow.dismiss();
                    optionsShowing = false;
                }
            }
        });
        contactButton.setOnLongClickListener(null);

        numberInput.requestFocus();
        // Drives the contact button, the rate lookup and the empty-field reset after every edit.
        numberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s.length() > 0) {
                        contactButton.setEnabled(true);
                        // A rate is queried only past three characters, using the normalized
                        // digits, for example "+44 20" becomes "4420". Every such edit starts a
                        // new task and none is cancelled, so each response updates the popup as it
                        // arrives.
                        if (s.length() > 3) {
                            new RateCheckTask().execute(username, normalizeNumber(preferences, s.toString()));
                        }
                    } else {
                        // Clearing the field is the only place the country flag is hidden and the
                        // name reset to the pick prompt.
                        contactButton.setEnabled(false);
                        if (rateWindow != null)
                            rateWindow.dismiss();

                        countryFlag.setVisibility(View.GONE);
                        countryName.setText(getString(R.string.pick_a_country));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Running both watchers on an empty string sets the starting state: contact button
        // disabled, flag hidden, prompt shown, countryPicked cleared.
        numberInput.setText("");

        addToContactAction = options_popup_contentView.findViewById(R.id.add_to_contact_action);
        addToContactAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system contact editor with the number prefilled; an empty field does
                // nothing.
                if (numberInput.getText().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberInput.getText().toString());
                    DialpadActivity.this.startActivity(intent);
                }
            }
        });


        goToContactAction = options_popup_contentView.findViewById(R.id.go_to_contact_action);
        goToContactAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show(numberInput.getText().toString() + " functionality is not clear.");
            }
        });

        sendImAction = options_popup_contentView.findViewById(R.id.send_im_action);
        sendImAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The IM action formats the input against the user's home calling code, adds "+",
                // and has libphonenumber parse and validate it with the region of that calling
                // code.
                String inputNumber = numberInput.getText().toString();
                //checking number validity
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String countryISO = phoneUtil.getRegionCodeForCountryCode(CountryCodeProvider.getCallingCode());

                try {

                    String formattedNumber = PhoneNumberFormatter.formatNumber(inputNumber, CountryCodeProvider.getCallingCode());
                    formattedNumber = "+" + formattedNumber;
                    PhoneNumber phoneNumber = phoneUtil.parse(formattedNumber, countryISO);

                    boolean isValid = phoneUtil.isValidNumber(phoneNumber);
                    if (isValid) {
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("startims",
                                DataHelper.getInstance(DialpadActivity.this).getSubscriberNumber(formattedNumber.replaceAll("\\D", "")));
                        LocalBroadcastManager.getInstance(DialpadActivity.this).sendBroadcast(intent);
                    } else {
                        dialog = null;
                        DialogProvider.DialogBuilder builder = DialogProvider.create(DialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = getString(R.string.invalidNumber);
                        builder.message = getString(R.string.makeSureNumberIsCorrectIM);
                        builder.listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                            }
                        };
                        dialog = builder.build();
                        dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    dialog = null;
                    DialogProvider.DialogBuilder builder = DialogProvider.create(DialpadActivity.this);
                    builder.type = DialogProvider.DialogType.ERROR;
                    builder.title = getString(R.string.invalidNumber);
                    builder.message = getString(R.string.makeSureNumberIsCorrectIM);
                    builder.listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    };
                    dialog = builder.build();
                    dialog.show();
                }
            }
        });

    }

    /**
     * Returns the view's rectangle in screen pixels, or null for a null view. Example: a 100 by 50
     * view at screen position (40, 300) gives left 40, top 300, right 140, bottom 350.
     */
    public static Rect getScreenBounds(View anchorView) {
        if (anchorView == null) return null;
        try {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            Rect anchorRect = new Rect();
            anchorRect.left = location[0];
            anchorRect.top = location[1];
            anchorRect.right = anchorRect.left + anchorView.getWidth();
            anchorRect.bottom = anchorRect.top + anchorView.getHeight();
            return anchorRect;
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting the dismissals runs them after onResume returns, closing popups left over from
        // before the pause.
        optionsShowing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rateWindow != null)
                    rateWindow.dismiss();
                if (optionsWindow != null)
                    optionsWindow.dismiss();

            }
        });

        // Hides the soft keyboard for whichever view has focus, since the dialpad supplies its own
        // keys.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetReceiver);
        super.onDestroy();
    }

    /**
     * Replaces the whole text and moves the cursor to its end; both text watchers run. The number
     * must not be null because its length is read.
     */
    public final synchronized void setDialedNumber(String number) {
        numberInput.setText(number);
        numberInput.setSelection(number.length());
    }

    /**
     * Shares the activity's lock with setDialedNumber and deleteDigit; where the digit lands is
     * decided by NumberView.insertDigit.
     */
    synchronized void appendDigit(String digit) {
        numberInput.insertDigit(digit);
    }

    private synchronized void deleteDigit() {
        // With a selection, only the selected text is removed. Example: "12345" with selection 1
        // to 3 gives "123", then "1", plus the tail "45", so the result is "145" with the cursor
        // at 1. The setText and append calls each trigger both watchers.
        if (numberInput.getSelectionStart() != numberInput.getSelectionEnd()) {
            //removing selected text only
            int start_pos = numberInput.getSelectionStart();
            int end_pos = numberInput.getSelectionEnd();
            String text = numberInput.getText().toString();
            text = text.substring(0, end_pos);//remove text from the selected text to the end
            text = text.substring(0, start_pos);//remove text from the start of the selected text to the start
            String rem_text = numberInput.getText().toString().substring(end_pos);
            numberInput.setText(text);
            numberInput.append(rem_text);
            numberInput.setSelection(start_pos);
        } else {
            numberInput.removeDigit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissal is posted so the popups close on the next turn of the main loop, after the
        // pause completes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rateWindow != null)
                    rateWindow.dismiss();
                if (optionsWindow != null)
                    optionsWindow.dismiss();
            }
        });
    }


    /**
     * Takes the username and the normalized number, fetches the rate off the main thread, and
     * updates the rate popup on the main thread.
     */
    public final class RateCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected final String doInBackground(String... params) {
            return queryRate(params);
        }

        @Override
        protected final void onPostExecute(final String response) {
            super.onPostExecute(response);
            // onPostExecute already runs on the main thread; posting the work defers it to the
            // next loop turn.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        String rate = response.trim();

                        try {
                            boolean isDollar = false;
                            try {
                                // If the input has shrunk to one character or less by the time the
                                // response arrives, the popup is hidden instead of showing the
                                // rate.
                                if (numberInput.getText().length() <= 1) {
                                    rateWindow.dismiss();
                                } else {
                                    double rate_double;

                                    if (!rateWindow.isShowing()) {
                                        // The popup is centred horizontally, with y equal to the
                                        // input's top minus twice its height minus 60 px. Example:
                                        // top 500 and height 80 give 500 - 160 - 60 = 280.
                                        rateWindow.showAtLocation(numberInput, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                                                getScreenBounds(numberInput).top - (numberInput.getHeight() * 2) - 60);
                                    }

                                    rate_double = Double.parseDouble(rate);
                                    // The value is read as dollars: 1 or more is shown in dollars,
                                    // anything less is multiplied by 100 and shown in cents.
                                    // Example: "0.035" shows 3.50 cents and "1.2" shows 1.20
                                    // dollars.
                                    if (rate_double >= 1.00d) {
                                        isDollar = true;
                                    } else {
                                        rate_double = rate_double * 100d;
                                        isDollar = false;
                                    }


                                    // String.format without a locale uses the device default, so
                                    // the decimal separator follows the user's locale.
                                    String rate_formatted = String.format("%.2f", rate_double);


                                    progressBar.clearAnimation();
                                    progressBar.setVisibility(View.GONE);
                                    rateText.setVisibility(View.VISIBLE);
                                    rateText.setText(rate_formatted);

                                    if (isDollar) {
                                        centsPerMinText.setText(R.string.dollar_per_min_dash);
                                    } else {
                                        centsPerMinText.setText(R.string.cents_per_min_dash);
                                    }
                                }
                            } catch (Exception e) {
                                rateWindow.dismiss();
                                rateText.setVisibility(View.VISIBLE);
                                rateText.setText("");
                                progressBar.clearAnimation();
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null response from queryRate, meaning a non-200 status or an
                        // exception, gets the same cleanup as an unparseable one.
                        rateWindow.dismiss();
                        rateText.setVisibility(View.VISIBLE);
                        rateText.setText("");
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);

                    }
                }
            });
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The previous rate stays visible and the progress bar stays hidden while a new lookup
            // runs.
            rateText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Sends the form-encoded username and number with 20-second connect and read timeouts. On
         * HTTP 200 it returns the body lines joined with no separator and trimmed; otherwise it
         * returns null.
         */
        private String queryRate(String... params) {
            String response = null;
            ApiClient.prepare();
            try {
                URL url = new URL(DialpadActivity.rateUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                final HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("username", params[0]);
                postDataParams.put("dialedNumber", params[1]);
                String queryString = ApiClient.buildPostData(postDataParams, TAG);
                conn.setDoOutput(true);
                conn.setRequestMethod("GET");
                // Fixed-length streaming needs the exact byte count. String.getBytes and
                // PrintWriter both use the platform default charset, so the count matches what is
                // written.
                int contentLength = queryString.getBytes().length;
                conn.setFixedLengthStreamingMode(contentLength);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(queryString);
                out.close();
                // Reading the status code completes the request and reads the response headers.
                int statusCode = conn.getResponseCode();
                Log.d("RateActivity", "HTTP status code " + statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    br.close();
                    response = responseBuilder.toString();
                    response = response.trim();
                    Log.d(TAG, "Response before parsing " + response);

                } else {
                    Log.e(TAG, "HTTP status code is not http ok!!!. status code : " + statusCode);
                }

            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }
    }

    // Keeps digits only, drops the 00 / 011 international prefix and replaces a leading 0 with the user's country code
    public static String normalizeNumber(SharedPreferences preferences, String sip_num) {
        // Every non-digit is removed first, for example "+44 (20) 7946" becomes "44207946". An
        // empty result is returned unchanged.
        sip_num = sip_num.replaceAll("\\D", "");
        Log.i("MobileDialer", "Number to call: " + sip_num);
        // "00" is checked before "011", so "0011..." loses only "00" and keeps "11...".
        if (sip_num.startsWith("00")) {
            Log.i("MobileDialer", "Number to call starts with: " + "00");
            sip_num = sip_num.substring(2);
        } else if (sip_num.startsWith("011")) {
            Log.i("MobileDialer", "Number to call starts with: " + "011");
            sip_num = sip_num.substring(3);
        } else if (sip_num.startsWith("0")) {
            String countryCode = preferences.getString(
                    "user_country_code", "");
            Log.i("MobileDialer", "Number to call starts with: " + "0" + " " +
                    "appending country code: " + countryCode);
            sip_num = countryCode + sip_num.substring(1);
        }
        return sip_num;

    }

    /**
     * Set by the picker result and read and cleared by the country detection watcher.
     */
    boolean countryPicked = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == countrySelectRequestCode) {
            // The picker returns a Country parcel under KEY_COUNTRY; the field is filled with "+"
            // and its dial code, with the cursor at the end.
            Country country = data.getParcelableExtra("KEY_COUNTRY");
            if (country != null) {
                countryPicked = true;
                countryFlag.setImageResource(country.flagResId);
                countryFlag.setVisibility(View.VISIBLE);
                countryName.setText(country.countryName);
                numberInput.setText("+" + country.dialCode);
                numberInput.setSelection(numberInput.getText().length());
            }
        }

        // Runs after every returned result, whatever the code, and hides the keyboard for the
        // focused view after a 50 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = DialpadActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) DialpadActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }, 50);
    }
}
