/*
 * Hosts the profile screen: a header with balance, online bulb and profile picture above a tab
 * strip and pager whose pages are account packages, purchase, a share credit page for the
 * AIRTELTALK and SAIF2GLOBAL brands only, and history. The tab strip and pager keep each other in
 * step through this activity's listeners, and several methods reach fragments by fixed pager
 * index, so those indices must match the order in which onCreate adds the pages. A picture change
 * runs camera or gallery, then the crop activity, then uploadProfilePicture, and onActivityResult
 * resumes each step by request code. Local broadcasts push balance and online status, the redeem
 * dialog starts a recharge task, and a Singtel check stores whether the user is a Singtel user.
 */
package com.elvalio.itelmobiledialer.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.apsalar.sdk.Apsalar;
import com.elvalio.itelmobiledialer.adapter.TabPagerAdapter;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.permissions.PermissionsUtil;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseFragment;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditFragment;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.RechargeService;
import com.elvalio.itelmobiledialer.profile.history.HistoryFragment;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelListener;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelManager;
import com.elvalio.itelmobiledialer.profile.subscription.SubscribedPackagesFragment;
import com.elvalio.itelmobiledialer.service.DialerService.DialerBrand;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.util.Toaster;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own tab, page and Singtel status listener, so every callback below runs on
 * this one instance and shares its fields.
 */
public class MyProfileActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, SingtelListener {

    private static final String TAG = "MyProfileActivity";
    /**
     * Request codes live in separate spaces: this one is matched in onActivityResult and
     * PERMISSION_REQUEST_STORAGE in onRequestPermissionsResult, so both can be 1 without clashing.
     */
    private static final int PAYMENT_INTENT_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CAMERA = 4;
    /**
     * The camera and gallery codes start the picture flow, and 203 marks the result of the
     * CropImageActivity that performCrop starts.
     */
    private static final int CROP_IMAGE_FROM_CAMERA = 50;
    private static final int CROP_IMAGE_FROM_GALLERY = 52;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public TextView accountBalanceView;
    public String username;
    public String registrationId;
    /**
     * Static, and set by both redeem listeners before the network check, so it holds the last
     * 12-character code submitted even when no task was started.
     */
    public static String selectedRedeemCode;
    ImageView profilePictureView, homeUpView, bulbView;
    Button redeemButton;
    Dialog errorDialog;
    SharedPreferences preferences;
    /**
     * Registered on the local broadcast manager in onCreate and removed in onDestroy. Only the
     * first matching extra is handled, so an online flag wins over a balance when a broadcast
     * carries both.
     */
    BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extra = intent.getExtras();
            if (extra != null && extra.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                boolean isOnline = extra.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                setOnlineStatus(isOnline);
            } else if (extra != null && extra.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                String balance = extra.getString("com.elvalio.itelmobiledialer.message.update_balance");

                // An empty or missing balance is ignored here, so the shown balance stays as it
                // was, while setAccountBalance itself would hide the view.
                if (!TextUtils.isEmpty(balance)) {
                    setAccountBalance(balance);
                    // Index 2 is the share credit page only for these two brands, as set up in
                    // onCreate; for other brands it is history, so the cast sits behind the same
                    // brand test.
                    if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
                        ((ShareCreditFragment) pagerAdapter.getItem(2)).updateBalanceView();
                    }
                }
            }
        }
    };

    /**
     * Holds the image being handled: first the picked or captured image, then the cropped output
     * after a successful crop.
     */
    private Uri selectedImageUri;
    /**
     * Set by openCamera before the camera starts, because the capture is written to this file and
     * read back from this field in onActivityResult rather than from the result intent.
     */
    private Uri cameraImageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_profile_activity_layout);

        // This handle is only written, by saveSingtelUser.
        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // Read once here and reused as msisdn and password for the redeem task and the Singtel
        // check.
        username = PreferenceStore.getString("username", "");
        registrationId = CountryCodeProvider.getPassword();

        // Starting tab, 0 when the extra is missing; it is applied at the end of onCreate, once
        // both listeners are in place.
        int goToTab = getIntent().getIntExtra("go_to_tab", 0);

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        filter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, filter);

        homeUpView = findViewById(R.id.ivHomeUp);
        profilePictureView = findViewById(R.id.ivProfilePicture);
        bulbView = findViewById(R.id.ivBulb);
        accountBalanceView = findViewById(R.id.tvAccountBalance);

        homeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The two list entries map by position to the switch below: 0 takes a photo and 1 picks
        // from the gallery.
        profilePictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
                builder.setTitle("Choose method");
                final ArrayList<String> optionsList = new ArrayList<>();
                optionsList.add("Take new photo");
                optionsList.add("Select from gallery");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MyProfileActivity.this, android.R.layout.simple_list_item_1, optionsList);
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // A non-empty array means a camera permission is still missing;
                                // the answer returns through onRequestPermissionsResult with
                                // PERMISSION_REQUEST_CAMERA, which then calls openCamera. Below M
                                // permissions come with the install, so the camera opens at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getCameraPermissions(MyProfileActivity.this).length > 0) {
                                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                    ActivityCompat.requestPermissions(MyProfileActivity.this, PermissionsUtil.getCameraPermissions(MyProfileActivity.this), PERMISSION_REQUEST_CAMERA);
                                } else {
                                    openCamera();
                                }
                                break;
                            case 1:
                                // Same pattern for storage: the answer returns with
                                // PERMISSION_REQUEST_STORAGE and openGallery runs only if every
                                // permission was granted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getStoragePermissions(MyProfileActivity.this).length > 0) {
                                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                    ActivityCompat.requestPermissions(MyProfileActivity.this, PermissionsUtil.getStoragePermissions(MyProfileActivity.this), PERMISSION_REQUEST_STORAGE);
                                } else {
                                    openGallery();
                                }
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The first header state comes from the static values on SIPProvider; later changes arrive
        // through registrationReceiver.
        setAccountBalance(SIPProvider.balance);
        setOnlineStatus(SIPProvider.registered);

        // Runs before layout, so the picture view still reports a size of 0 by 0 at this point.
        loadProfilePicture();


        // Tabs and pages are added in the same order, so a tab position equals a page index: 0
        // packages, 1 purchase, then 2 share credit and 3 history, or 2 history for other brands.
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.my_account));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.purchase));
        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.share_credits));
        }
        tabLayout.addTab(tabLayout.newTab().setText(R.string.history_title));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new SubscribedPackagesFragment());
        pagerAdapter.addFragment(new PurchaseFragment());
        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            pagerAdapter.addFragment(new ShareCreditFragment());
        }
        pagerAdapter.addFragment(new HistoryFragment());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Keeps every other page within range, e.g. a limit of 3 for four pages, so swiping never
        // destroys a page's view.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        redeemButton = findViewById(R.id.btn_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RedeemDialog redeemDialog = new RedeemDialog(MyProfileActivity.this);
                redeemDialog.maxLength = 12;
                redeemDialog.positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only exactly 12 characters go on: 13 or more show an error dialog and
                        // fewer than 12 a toast, and in both cases the dialog stays open for
                        // another try.
                        if (redeemDialog.codeInput.getText().length() >= 12) {
                            if (redeemDialog.codeInput.getText().length() > 12) {
                                showErrorDialog(getString(R.string.error), getString(R.string.redeem_code_invalid_please_enter_twelve_digit));
                            } else {
                                String redeemCode = redeemDialog.codeInput.getText().toString();
                                selectedRedeemCode = redeemCode;
                                // Offline, the error is shown but the dialog is still dismissed
                                // below, so the user must reopen it to retry.
                                if (!PhoneNumberFormatter.isNetworkAvailable(MyProfileActivity.this)) {
                                    showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
                                } else {
                                    RechargeService rechargeService = new RechargeService(MyProfileActivity.this);
                                    String url = BundleManager.redeemUrl;
                                    String msisdn = username;
                                    String password = registrationId;
                                    // From API 11 executeOnExecutor puts the task on the thread
                                    // pool instead of the default serial executor, so it does not
                                    // wait behind other AsyncTasks.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        rechargeService.new RechargeTask(url, msisdn, password, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, redeemCode, null);
                                    } else {
                                        rechargeService.new RechargeTask(url, msisdn, password, 1).execute(redeemCode, null);
                                    }
                                }
                                redeemDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(MyProfileActivity.this, getString(R.string.redeem_code_invalid_please_enter_twelve_digit), Toast.LENGTH_LONG).show();
                        }
                    }
                };
                redeemDialog.negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redeemDialog.dismiss();
                    }
                };
                redeemDialog.show();
            }
        });

        // Clearing first leaves this activity as the only tab listener, so a tab tap moves the
        // pager only through onTabSelected.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(this);
        // A non-zero goToTab fires onPageSelected, which selects the matching tab and so runs
        // onTabSelected for the buttons and analytics; with 0 the pager is already on page 0 and
        // no callback fires.
        viewPager.setCurrentItem(goToTab, true);

        // The outcome returns through onStatus on this activity, which stores the Singtel flag.
        SingtelManager singtelManager = new SingtelManager(this, new Handler(), username, registrationId, this);
        singtelManager.checkSingtel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MyProfileActivty", "onResume: tabLayout.getSelectedTabPosition(): " + tabLayout.getSelectedTabPosition());
        // Re-applies the purchase button rule for the current tab, which covers the first show on
        // tab 0, where onTabSelected has not run.
        setPurchaseButtonVisibility(tabLayout.getSelectedTabPosition());
    }

    /**
     * Each call replaces errorDialog, and the button listener dismisses whatever errorDialog holds
     * when clicked, so it always targets the latest one. When build returns null nothing is shown.
     */
    void showErrorDialog(String title, String message) {
        DialogProvider.DialogBuilder builder = DialogProvider.create(this);
        builder.title = title;
        builder.message = message;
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

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moving the pager here fires onPageSelected, which selects this same tab again; selecting
        // an already selected tab goes to onTabReselected, which is empty, so the two listeners do
        // not loop.
        final int position = tab.getPosition();
        viewPager.setCurrentItem(position);
        setPurchaseButtonVisibility(position);
        // The redeem button belongs to the packages page only.
        if (position == 0) {
            redeemButton.setVisibility(View.VISIBLE);
        } else {
            redeemButton.setVisibility(View.GONE);
        }

        // Analytics go out only when is_singtel_user is false, with the username as MSISDN.
        // Position 2 is share credit or history depending on brand, matching the page order from
        // onCreate, and position 3 exists only for the share credit brands.
        switch (position) {
            case 0:
                if (!PreferenceStore.getBoolean("is_singtel_user", false)) {
                    Apsalar.event(this.getString(R.string.apsalar_event_my_account), "MSISDN", PreferenceStore.getString("username", ""));
                }
                break;
            case 1:
                if (!PreferenceStore.getBoolean("is_singtel_user", false)) {
                    Apsalar.event(this.getString(R.string.apsalar_event_purchase), "MSISDN", PreferenceStore.getString("username", ""));
                }
                break;
            case 2:
                if (!PreferenceStore.getBoolean("is_singtel_user", false)) {
                    Apsalar.event(this.getString(BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL ? R.string.apsalar_event_share_credit : R.string.apsalar_event_history), "MSISDN", PreferenceStore.getString("username", ""));
                }
                break;
            case 3:
                if (!PreferenceStore.getBoolean("is_singtel_user", false)) {
                    Apsalar.event(this.getString(R.string.apsalar_event_history), "MSISDN", PreferenceStore.getString("username", ""));
                }
                break;
            default:
                break;
        }
        // Refreshes the share credit balance each time that page is shown, in addition to the
        // refresh on balance broadcasts.
        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            if (position == 2) {
                ((ShareCreditFragment) pagerAdapter.getItem(2)).updateBalanceView();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes reach the tab strip here; getTabAt returns null for a position with no tab, and
        // nothing is selected then.
        TabLayout.Tab item = tabLayout.getTabAt(position);
        if (item != null) {
            item.select();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so no broadcast reaches a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    private void setAccountBalance(String balance) {
        if (balance != null && balance.length() > 0) {
            accountBalanceView.setVisibility(View.VISIBLE);
            // For example a balance of 12.50 is shown as $12.50; null or empty hides the view
            // instead.
            accountBalanceView.setText(String.format("$%s", balance));
        } else {
            accountBalanceView.setVisibility(View.GONE);
        }
    }

    private void setOnlineStatus(boolean state) {
        // The null check covers a layout without the bulb view, since findViewById can return
        // null.
        if (bulbView != null) {
            if (state) {
                bulbView.setImageResource(R.drawable.ic_menu_online);
            } else {
                bulbView.setImageResource(R.drawable.ic_menu_offline);
            }
        }
    }

    /**
     * Reads the stored picture file and decodes it scaled to the view's height and width, in that
     * argument order; when decoding yields null the current image is kept. After an upload the
     * view is laid out and the real size is used.
     */
    private void loadProfilePicture() {
        File mSelectedFile = BitmapDecoder.getProfilePictureFile(this, null);
        String imgPath = mSelectedFile.getAbsolutePath();

        int targetHeight = profilePictureView.getHeight();
        int targetWidth = profilePictureView.getWidth();

        Bitmap profileBitmap = BitmapDecoder.decodeSampledFile(imgPath, targetHeight, targetWidth);
        if (profileBitmap != null)
            profilePictureView.setImageBitmap(profileBitmap);
    }

    final void openCamera() {
        File mediaFile = null;
        CameraUtils.MediaFileType type = CameraUtils.MediaFileType.IMAGE;
        // Photos go to an AirtelTalk folder under the public DCIM directory, whatever the brand.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String folderName = "AirtelTalk";
        File mediaStorageDir = new File(root, folderName);

        // Debugging output about creating and accessing the media directory.
        Log.d("MainActivity", ">> Let's debug why this directory isn't being created: ");
        // The mkdirs call inside this log line itself creates the folder, so the exists check
        // below normally finds it; the other lines only log.
        Log.d("MainActivity", "Is it working?: " + mediaStorageDir.mkdirs());
        Log.d("MainActivity", "Does it exist?: " + mediaStorageDir.exists());
        Log.d("MainActivity", "What is the full URI?: " + mediaStorageDir.toURI());
        Log.d("MainActivity", "--");
        Log.d("MainActivity", "Can we write to this file?: " + mediaStorageDir.canWrite());
        if (!mediaStorageDir.canWrite()) {
            Log.d("MainActivity", ">> We can't write! Do we have WRITE_EXTERNAL_STORAGE permission?");
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Log.d("MainActivity", ">> We don't have permission to write - please add it.");
            } else {
                Log.d("MainActivity", "We do have permission - the problem lies elsewhere.");
            }
        }
        Log.d("MainActivity", "Are we even allowed to read this file?: " + mediaStorageDir.canRead());
        Log.d("MainActivity", "--");
        Log.d("MainActivity", ">> End of debugging.");

        // Stops with a toast only when the folder neither exists nor can be created.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("AirtelTalk", "Oops! Failed create " + "AirtelTalk" + " directory");
            Toaster.show(getString(R.string.error_file_path_not_resolved));
            return;
        } else {
            // type is IMAGE here, so the file is named IMG_ followed by the local time as
            // yyyyMMdd_HHmmss and .jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (type == CameraUtils.MediaFileType.IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == CameraUtils.MediaFileType.VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }
        }

        // Kept in the field so onActivityResult can find the file, since the camera writes to
        // EXTRA_OUTPUT and does not return the image in its result data.
        cameraImageUri = Uri.fromFile(mediaFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles ACTION_IMAGE_CAPTURE; a toast is shown
        // then and nothing starts.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, CROP_IMAGE_FROM_CAMERA);
        } else {
            Toaster.show("No default camera found");
        }
    }

    final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that offers images; the chosen Uri comes back as
        // the result data under CROP_IMAGE_FROM_GALLERY.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), CROP_IMAGE_FROM_GALLERY);
    }

    /**
     * Returns true once CropImageActivity is started, and its result arrives later under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE. Any exception while building or starting it shows an alert
     * and returns false, and both callers then upload the image uncropped.
     */
    private boolean performCrop(Uri picUri) {
        boolean cropSupportPresent = false;
        try {
            Uri croppedImageUri = null;
            try {
                // If the output file cannot be created the error is only logged and outputUri
                // stays null.
                croppedImageUri = Uri.fromFile(PhoneNumberFormatter.createImageFile(MyProfileActivity.this));
            } catch (IOException err) {
                Log.e(TAG, "Exception creating Image File in performCrop - " + err);
                err.printStackTrace();
            }
            CropImage.ActivityBuilder activityBuilder = CropImage.activity(picUri);
            activityBuilder.options.guidelines = CropImageView.Guidelines.ON; /*crop window will have Guidelines*/
            activityBuilder.options.outputUri = croppedImageUri;
            activityBuilder.options.outputCompressQuality = 100; /*image quality to 100 (best) from (worst) 0*/
            activityBuilder.options.outputCompressFormat = Bitmap.CompressFormat.JPEG; /*the desired format for the cropped image as JPEG*/
            // With the fixed 1:1 ratio set below, a 1200 by 1200 crop is scaled to 500 by 500
            // before saving.
            activityBuilder.options.outputRequestWidth = 500;
            activityBuilder.options.outputRequestHeight = 500;
            activityBuilder.options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE; /*the cropped image size restricted to the width/height (RESIZE_INSIDE maintain aspect ratio)*/
            activityBuilder.options.aspectRatioX = 1; /*ratio of the width to the height of the cropping 1 to 1*/
            activityBuilder.options.aspectRatioY = 1; /*ratio of the width to the height of the cropping 1 to 1*/
            activityBuilder.options.fixAspectRatio = true; /*fixed aspect ratio for crop area*/
            activityBuilder.options.validate();
            activityBuilder.options.fixAspectRatio = true; /*fixed aspect ratio for crop area*/
            activityBuilder.options.validate();

            // The intent carries the builder's source and options as extras and is started for
            // result from this activity, so the crop result reaches onActivityResult here.
            Intent intent = new Intent();
            intent.setClass(MyProfileActivity.this, CropImageActivity.class);
            intent.putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, activityBuilder.source);
            intent.putExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS, activityBuilder.options);
            MyProfileActivity.this.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);


            cropSupportPresent = true; //We can perform cropping without error, so cropping is supported on this device
        } catch (Exception e) {
            cropSupportPresent = false;
            e.printStackTrace();
            showAlertMessage(getString(R.string.error_image_cropping_not_supported));
        }
        return cropSupportPresent;
    }

    /**
     * Copies the image into temp.jpg at the external storage root, tries to delete the source,
     * then uploads the copy on a background task. When the upload completes the dashboard is told
     * by local broadcast and the header picture reloads from the stored file. Any exception is
     * only printed, so a failure leaves the old picture.
     */
    private void uploadProfilePicture(final Uri selectedImage) {
        try {
            String selfMsisdn = PreferenceStore.getString("username", "");
            String password = CountryCodeProvider.getPassword();
            final BitmapDecoder fileDownloader = new BitmapDecoder(this);

            String url = BitmapDecoder.pictureHandlerUrl;
            BitmapDecoder.UploadCompleteCallback callback = new BitmapDecoder.UploadCompleteCallback() {
                @Override
                public void onUploadComplete() {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                    intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
                    LocalBroadcastManager.getInstance(MyProfileActivity.this).sendBroadcast(intent);
                    loadProfilePicture();
                }
            };

            // The same fixed path is used for every upload, and the upload task reads its image
            // from this path.
            fileDownloader.profileFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

            BitmapDecoder.saveUriAsJpeg(this, selectedImage, fileDownloader.profileFile.getAbsolutePath());

            try {


                // Runs after the copy is written, so the upload does not need the source; a failed
                // or throwing delete is only logged.
                int deletedRow = this.getContentResolver().delete(selectedImage, null, null);
                if (deletedRow > 0) {
                    Log.i("Mkhan", "original image file deleted");
                } else {
                    Log.i("Mkhan", "original image file not deleted");
                }
            } catch (Exception e) {
                Log.e("Mkhan", "exception during original source image file deletion -" + e);
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Arguments go in the order url, msisdn, password, file path, from the stored
                // username and the password from CountryCodeProvider.
                fileDownloader.new UploadTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, selfMsisdn, password, fileDownloader.profileFile.getAbsolutePath());
            } else {
                fileDownloader.new UploadTask(callback).execute(url, selfMsisdn, password, fileDownloader.profileFile.getAbsolutePath());
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        Log.d(TAG, "Request Code: " + requestCode + " Result Code: " + resultCode);
        if (requestCode == CROP_IMAGE_FROM_CAMERA) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // cameraImageUri lives only in this instance, so it is null when the activity
                    // was recreated while the camera ran, and a toast is shown instead.
                    if (cameraImageUri != null) {
                        selectedImageUri = cameraImageUri;
                        if (performCrop(cameraImageUri) == true) {
                            Log.d(TAG, "Crop supported");
                        } else { /*We could not do crop*/
                            uploadProfilePicture(selectedImageUri); //Just send image for upload as cropping is not supported
                        }
                        // Runs right after the crop activity starts or the upload begins, and its
                        // result is ignored.
                        deleteSourceImage(this, cameraImageUri);
                    } else {
                        Toaster.show(getString(R.string.error_no_image_selected));
                    }

                    break;
                default:
                    break;
            }
        } else if (requestCode == CROP_IMAGE_FROM_GALLERY) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Without result data this case does nothing, not even a toast.
                    if (resultIntent != null && resultIntent.getData() != null) {
                        Uri selectedImage = resultIntent.getData();
                        if (selectedImage != null) {
                            selectedImageUri = selectedImage;
                            if (performCrop(selectedImage) == true) {
                                Log.d(TAG, "Crop supported");
                            } else { /*We could not do crop*/
                                uploadProfilePicture(selectedImageUri); //Just send image for upload as cropping is not supported
                            }

                        } else {
                            Toaster.show(getString(R.string.error_no_image_selected));
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            try {
                // getActivityResult returns null for a null intent; getUri is called only after
                // OK, and any exception in this block is printed and otherwise ignored.
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(resultIntent);
                // Result codes other than OK and CANCELED change nothing.
                if (resultCode == RESULT_OK) {
                    selectedImageUri = cropResult.getUri();
                    if (selectedImageUri != null) {
                        uploadProfilePicture(selectedImageUri);
                    } else { /*case when cropped image uri is null*/
                        showAlertMessage(getString(R.string.error_image_cropping_failed));
                        Log.d(TAG, "Cropped uri  null ");
                    }

                } else if (resultCode == RESULT_CANCELED) { /*Crop was cancelled */
                    Log.d(TAG, "Cropping was canceled ");
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                }
                // Only after OK, when selectedImageUri holds the cropped image's URI; otherwise it
                // still holds the picked image, which stays.
                if (resultCode == RESULT_OK) {
                    deleteSourceImage(this, selectedImageUri);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else if (requestCode == PAYMENT_INTENT_REQUEST_CODE) {
            ((PurchaseFragment) pagerAdapter.getItem(1)).handlePaymentResult(requestCode, resultCode, resultIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    /**
     * Function to Show AlertDialog with a message.
     *
     * @param message The message to be displayed
     */
    private void showAlertMessage(String message) {
        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(MyProfileActivity.this);
        alertBuilder.setMessage(message);
        // A null listener still dismisses the dialog when OK is tapped, because dialog buttons
        // close their dialog by default.
        alertBuilder.setNeutralButton(android.R.string.ok, null);
        Log.d("RateFragment", "Showing alert dialog: " + message);
        android.app.AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Returns true only when the content resolver reports at least one deleted row; zero rows or
     * an exception give false, and both callers ignore the value.
     */
    private static boolean deleteSourceImage(Context context, Uri selectedUri) {
        boolean success = false;
        int rowsDeleted = 0;
        try {
            rowsDeleted = context.getContentResolver().delete(selectedUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (rowsDeleted > 0) {
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch resumes the action chosen in the picture dialog only when every requested
        // permission was granted; otherwise, on M and up, it offers the settings dialog.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Received permission result for camera permission.
            Log.i("StartupPermissions", "Received response for required permissions request.");

            // Check if all required permissions have been granted.
            if (PermissionsUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                openCamera();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                /**Show info dialog to go app settings**/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }
            return;

        } else if (requestCode == PERMISSION_REQUEST_STORAGE) {
            Log.i("StartupPermissions", "Received response for required permissions request.");

            // Check if all required permissions have been granted.
            if (PermissionsUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                openGallery();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                /**Show info dialog to go app settings**/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog cannot be closed by back or by an outside touch; Cancel closes it, and App
     * settings opens this package's details page in the system settings.
     */
    private void showPermissionSettingsDialog() {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MyProfileActivity.this);
            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK opens the settings page in its own task.
                    myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myAppSettings);

                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception err) {
            err.printStackTrace();
        }

    }


    /**
     * Refreshes the packages page, then switches history to its payment view. History is at index
     * 3 when the share credit page exists and at 2 for TOLKFREE; other brands leave history
     * unchanged.
     */
    public final void refreshPurchaseTabs() {
        ((SubscribedPackagesFragment) pagerAdapter.getItem(0)).refresh();

        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            ((HistoryFragment) pagerAdapter.getItem(3)).showPaymentTab();
        } else if (BrandConfig.brand == DialerBrand.TOLKFREE) {
            ((HistoryFragment) pagerAdapter.getItem(2)).showPaymentTab();
        }
    }

    /**
     * Same index rule as refreshPurchaseTabs, but history is switched to its credit share view.
     */
    public final void updateShareCreditTabs() {
        ((SubscribedPackagesFragment) pagerAdapter.getItem(0)).refresh();

        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            ((HistoryFragment) pagerAdapter.getItem(3)).showCreditShareTab();
        } else if (BrandConfig.brand == DialerBrand.TOLKFREE) {
            ((HistoryFragment) pagerAdapter.getItem(2)).showCreditShareTab();
        }
    }

    // Shows the purchase button only on the share credit tab, for the brands that have that tab
    private void setPurchaseButtonVisibility(int currentTabIndex) {
        if (BrandConfig.brand == DialerBrand.AIRTELTALK || BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            if (currentTabIndex == 2) {
                findViewById(R.id.buttonPurchase).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStatusMessage(int status, String message) {

    }

    @Override
    public void onStatus(int status) {
        // Only 61 and 71 change state, storing is_singtel_user, the key onTabSelected reads before
        // sending analytics; the other listed codes are only logged and any other value is
        // ignored.
        switch (status) {
            case 61: //A Singtel User
                Log.d("SingtelManager", "user: A Singtel User");
                saveSingtelUser(true);
                break;
            case 71: //Not a Singtel User
                Log.d("SingtelManager", "user: Not a Singtel User");
                saveSingtelUser(false);
                break;
            case 4: //SOCKET_TIMED_OUT
                Log.d("SingtelManager", "Socket Timed Out");
                break;
            case 5: //2ND_REQUEST_FAILED
                Log.d("SingtelManager", "Second Request Failed");
                break;
        }
    }

    private void saveSingtelUser(boolean value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        preferences.edit().putBoolean("is_singtel_user", value).commit();
    }

    /**
     * Stand-alone copy of the redeem dialog's submit listener, for the dialog that reopens after
     * an invalid voucher. Unlike the inline version in onCreate, a code shorter than 12 characters
     * does nothing here, with no toast.
     */
    public static final class RedeemSubmitListener implements View.OnClickListener {
        final MyProfileActivity activity;
        final RedeemDialog dialog;

        public RedeemSubmitListener(MyProfileActivity activity, RedeemDialog redeemDialog) {
            this.activity = activity;
            this.dialog = redeemDialog;
        }

        @Override
        public void onClick(View view) {
            // Exactly 12 characters are sent, while 13 or more show the error dialog and leave
            // this dialog open.
            if (this.dialog.codeInput.getText().length() >= 12) {
                if (this.dialog.codeInput.getText().length() > 12) {
                    this.activity.showErrorDialog(this.activity.getString(R.string.error), this.activity.getString(R.string.redeem_code_invalid_please_enter_twelve_digit));
                } else {
                    String pin = this.dialog.codeInput.getText().toString();
                    MyProfileActivity.selectedRedeemCode = pin;
                    if (!PhoneNumberFormatter.isNetworkAvailable(this.activity)) {
                        this.activity.showErrorDialog(this.activity.getString(R.string.limited_connectivity_title), this.activity.getString(R.string.error_title_no_internet));
                    } else {
                        RechargeService rechargeService = new RechargeService(this.activity);
                        String url = BundleManager.redeemUrl;
                        String msisdn = this.activity.username;
                        String password = this.activity.registrationId;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            rechargeService.new RechargeTask(url, msisdn, password, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pin, null);
                        } else {
                            rechargeService.new RechargeTask(url, msisdn, password, 1).execute(pin, null);
                        }
                    }
                    // Dismissed also when offline, after the error dialog is shown, so a retry
                    // needs a new dialog.
                    this.dialog.dismiss();
                }
            }
        }
    }

    /**
     * Dismisses the dialog it was built with, so any code typed in it is not sent.
     */
    public static final class RedeemCancelListener implements View.OnClickListener {
        final MyProfileActivity activity;
        final RedeemDialog dialog;

        public RedeemCancelListener(MyProfileActivity activity, RedeemDialog redeemDialog) {
            this.activity = activity;
            this.dialog = redeemDialog;
        }

        @Override
        public void onClick(View view) {
            this.dialog.dismiss();
        }
    }
}
