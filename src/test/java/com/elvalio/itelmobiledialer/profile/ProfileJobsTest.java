/*
 * Drives the profile screen under Robolectric and checks each job a user does there against the
 * accounts kept in BillingApi and the uploads kept in FileApi: shown number and balance,
 * subscribed packages, the presence switch, a new picture from gallery or camera, voucher
 * redemption, package purchase by card, web page or carrier billing, auto-renew, and refused
 * logins. Each test opens MyProfileActivity through openProfile, after the inherited signIn has
 * created the accounts; tab 1 opens the purchase list. Screens started for a result are run with
 * started and their results returned with handBack, in that order. Server replies arrive on other
 * threads, so waitUntil polls while moving the main looper's clock.
 */
package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseConfirmationActivity;
import com.elvalio.itelmobiledialer.profile.Purchase.SingtelPackageSubscriptionActivity;
import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BillingApi;
import standin.FileApi;

/** Profile, packages and purchases, from the dashboard's profile entry against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileJobsTest extends ProfileTestBase {

   @Test
   public void profileShowsNumberAndTheBalanceTheSwitchSends() {
      // Gives ME a balance of 37.25, so the label must read $37.25 once the signed-in service
      // reports it.
      BillingApi.addAccount(ME, PIN, "37.25");
      // The service is stopped in the finally block even when an assertion fails, so its threads
      // do not run on into later tests.
      ServiceController<DialerService> service = TestSupport.signedIn(ME, PIN);
      try {
         MyProfileActivity a = openProfile(0);
         TextView balance = a.findViewById(R.id.tvAccountBalance);
         waitUntil(() -> "$37.25".contentEquals(balance.getText()));
         // Non-digits are stripped so a leading plus, spaces or dashes in the shown number do not
         // affect the comparison.
         assertEquals(ME, ((TextView) a.findViewById(R.id.tvMyPhoneNumber)).getText().toString().replaceAll("\\D", ""));
         // a credit share takes 2.00; the next registration (sent as after a recharge) brings the new balance
         BillingApi.transfer(BillingApi.account(ME), FRIEND, "2");
         // The wait below expects 37.25 minus the 2 transferred, that is $35.25.
         IntentUtil.sendRegistration(a);
         waitUntil(() -> "$35.25".contentEquals(balance.getText()));
      } finally {
         TestSupport.stop(service);
      }
   }

   @Test
   public void subscribedPackagesAndPresenceSwitch() throws InterruptedException {
      // Package 101 is the one the list must show as "Asia 100".
      BillingApi.addSubscription(ME, "101");
      MyProfileActivity a = openProfile(0);
      // The client fills the list the screen shows on its worker thread and tells the screen 50 ms
      // later; the main looper stays still until the list is stored, so no layout pass sees the
      // list change under it.
      for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
            && DataHelper.getInstance(a).getSubscribedPackages().isEmpty(); ) {
         // Sleeps without running the main looper; after 30 s the loop gives up and the waitUntil
         // below reports the failure.
         Thread.sleep(20);
      }
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view_purchased_packages)).contains("Asia 100"));
      // The first click turns the user offline and the second back to available; both the label
      // and the stored "presence_status" are checked.
      a.findViewById(R.id.ibOnlineOfflineStatus).performClick();
      assertEquals(a.getString(R.string.offline), ((TextView) a.findViewById(R.id.tvOnlineOfflineStatus)).getText().toString());
      assertEquals("offline", PreferenceStore.getString("presence_status", ""));
      a.findViewById(R.id.ibOnlineOfflineStatus).performClick();
      assertEquals("available", PreferenceStore.getString("presence_status", ""));
   }

   /** An 80x60 JPEG, as a gallery or camera gives it. */
   private static void writePhoto(File photo) throws IOException {
      try (FileOutputStream out = new FileOutputStream(photo)) {
         // A blank 80x60 bitmap at JPEG quality 90 is enough for the crop screen to decode a real
         // image.
         Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
   }

   @Test
   public void pictureFromGalleryIsCroppedAndUploaded() throws Exception {
      MyProfileActivity a = openProfile(0);
      // The click opens a choice dialog; item 1 leads to the gallery chooser, item 0 to the
      // camera.
      a.findViewById(R.id.ivProfilePicture).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
      ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
      // The photo goes in the cache folder and is handed back as a file Uri, as a gallery result
      // would carry it.
      File photo = new File(a.getCacheDir(), "photo.jpg");
      writePhoto(photo);
      shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
      // Runs the crop screen the result starts and returns the crop to the profile screen.
      handBack(a, started(a, CropImageActivity.class));
      // Passes only when FileApi holds an upload for ME and a local profile picture exists.
      waitUntil(() -> FileApi.pictures.containsKey(ME) && BitmapDecoder.hasProfilePicture(a, null));
   }

   @Test
   public void aCancelledCropKeepsThePickedPhoto() {
      MyProfileActivity a = openProfile(0);
      a.findViewById(R.id.ivProfilePicture).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
      ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
      // A content Uri that no media row backs; the crop is cancelled before it would be read.
      Uri photo = Uri.parse("content://media/external/images/media/7");
      shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
      // the user leaves the crop screen
      shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      assertEquals(a.getString(R.string.error_no_image_selected), ShadowToast.getTextOfLatestToast());
      // An empty list of deleted Uris shows the cancel leaves the picked media row in place.
      assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().isEmpty());
   }

   @Test
   public void cameraSaysSoWhenItsPhotoFolderCannotBeMade() throws Exception {
      MyProfileActivity a = openProfile(0);
      // storage where no folder can be made (file modes would not stop a root user)
      File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      // Files.delete throws if DCIM is missing or not empty, so the test needs an empty DCIM
      // folder to exist.
      Files.delete(dcim.toPath());
      Files.createSymbolicLink(dcim.toPath(), Paths.get("/proc"));
      try {
         a.findViewById(R.id.ivProfilePicture).performClick();
         ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
         // Runs the work the camera item posted, which tries to make the photo folder.
         shadowOf(android.os.Looper.getMainLooper()).idle();
         assertEquals(a.getString(R.string.error_file_path_not_resolved), ShadowToast.getTextOfLatestToast());
         // No camera screen may be started when the folder could not be made.
         assertNull(shadowOf(a).getNextStartedActivityForResult());
      } finally {
         // Removes the link so the DCIM path does not keep pointing at /proc.
         Files.delete(dcim.toPath());
      }
   }

   @Test
   public void pictureFromCameraIsCroppedAndUploaded() throws Exception {
      MyProfileActivity a = openProfile(0);
      // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves the camera
      // intent.
      ResolveInfo camera = new ResolveInfo();
      camera.activityInfo = new ActivityInfo();
      camera.activityInfo.packageName = "camera";
      camera.activityInfo.name = "camera.Capture";
      shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
      a.findViewById(R.id.ivProfilePicture).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
      ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
      // The app chooses where the camera writes through EXTRA_OUTPUT; the test writes the photo
      // there as a camera would, making the parent folders first.
      File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
      photo.getParentFile().mkdirs();
      writePhoto(photo);
      // The result carries no data because the picture is read from the EXTRA_OUTPUT file.
      shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
      handBack(a, started(a, CropImageActivity.class));
      waitUntil(() -> FileApi.pictures.containsKey(ME) && BitmapDecoder.hasProfilePicture(a, null));
   }

   @Test
   public void voucherIsRefusedAndAnEmptyCodeIsNotSent() {
      MyProfileActivity a = openProfile(0);
      a.findViewById(R.id.btn_redeem).performClick();
      RedeemDialog dialog = (RedeemDialog) ShadowDialog.getLatestDialog();
      // Submitting an empty code must only show the twelve-digit toast; an empty vouchersTried
      // proves no request went out.
      dialog.findViewById(R.id.redeem_positive_button).performClick();
      assertEquals(a.getString(R.string.redeem_code_invalid_please_enter_twelve_digit), ShadowToast.getTextOfLatestToast());
      assertTrue(BillingApi.vouchersTried.isEmpty());
      dialog.codeInput.setText("123456789012");
      dialog.findViewById(R.id.redeem_positive_button).performClick();
      // refused: the code dialog opens again with the code
      waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RedeemDialog && ShadowDialog.getLatestDialog() != dialog);
      assertEquals("123456789012", ((RedeemDialog) ShadowDialog.getLatestDialog()).codeInput.getText().toString());
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The voucher number is invalid"));
      assertEquals("123456789012", BillingApi.vouchersTried.get(0));
      // A refused voucher leaves the 20.00 that signIn set.
      assertTrue(balanceIs(ME, "20.00"));
   }

   /** Picks Asia 100 in the purchase list and runs the screen the pick starts for a result. */
   private static <T extends Activity> T buyAsia100(MyProfileActivity a, Class<T> next) {
      // The first click opens the Asia group, the second picks its 100 package; clickText idles
      // the looper after each.
      clickText(recycler(a), "Asia");
      clickText(recycler(a), "Asia 100");
      // The purchase screen starts only after the server answers, so the test waits for the
      // pending for-result start.
      waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
      return started(a, next);
   }

   @Test
   public void purchaseListsPackagesAndPaymentEndsUnpaid() {
      MyProfileActivity a = openProfile(1);
      // Both a region name and a price text must appear before the list counts as loaded.
      waitUntil(() -> texts(recycler(a)).contains("Europe") && texts(recycler(a)).contains("US $ 5"));
      PurchaseConfirmationActivity confirm = buyAsia100(a, PurchaseConfirmationActivity.class);
      confirm.findViewById(R.id.btn_paypal).performClick();
      // handBack waits for PaymentActivity to finish on its own and gives its result to the
      // confirmation screen; the next line passes the confirmation's result on to the profile
      // screen, which shows the cancel toast.
      handBack(confirm, started(confirm, PaymentActivity.class));
      handBack(a, confirm);
      assertEquals("Payment procedure canceled", ShadowToast.getTextOfLatestToast());
      assertTrue(BillingApi.account(ME).subscriptions.isEmpty());
   }

   @Test
   public void webPaymentEndsUnpaid() {
      // With "express" instead of the "pro" that signIn sets, the same button opens
      // WebPaymentActivity with a plain start rather than a for-result start.
      BillingApi.gatewayType = "express";
      MyProfileActivity a = openProfile(1);
      waitUntil(() -> texts(recycler(a)).contains("Asia"));
      PurchaseConfirmationActivity confirm = buyAsia100(a, PurchaseConfirmationActivity.class);
      confirm.findViewById(R.id.btn_paypal).performClick();
      Intent web = shadowOf(confirm).getNextStartedActivity();
      assertEquals("false", web.getStringExtra("credit_card_option"));
      // Built directly from the intent, since a plain start is not handled by started and
      // handBack.
      WebPaymentActivity page = Robolectric.buildActivity(WebPaymentActivity.class, web).setup().get();
      // the checkout nonce arrives and the form is posted to the web view, which the user leaves
      waitUntil(() -> postData(page) != null);
      // The posted form must name the same package as the package_id extra.
      assertTrue(postData(page).contains("packageID=" + web.getStringExtra("package_id")));
      // Leaving the form unposted keeps the page open; nothing finishes it here.
      assertTrue(!page.isFinishing());
      handBack(a, confirm);
      assertTrue(BillingApi.account(ME).subscriptions.isEmpty());
      assertTrue(balanceIs(ME, "20.00"));
   }

   /**
    * Reads the private postData field by reflection; it stays null until the checkout nonce
    * arrives, and a missing field fails the test as an AssertionError.
    */
   private static String postData(WebPaymentActivity page) {
      try {
         java.lang.reflect.Field f = WebPaymentActivity.class.getDeclaredField("postData");
         f.setAccessible(true);
         return (String) f.get(page);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   @Test
   public void carrierBilledPurchaseWithOtpEndsUnpaid() {
      // A second account with the singtel flag and balance 5.00; the next two lines make it the
      // signed-in user.
      BillingApi.addAccount("6591234567", "4321", "5.00").singtel = true;
      PreferenceStore.putString("username", "6591234567");
      CountryCodeProvider.setPassword("4321");
      MyProfileActivity a = openProfile(1);
      // "is_singtel_user" is stored only after the login reply, and the list must have loaded
      // before clicking.
      waitUntil(() -> PreferenceStore.getBoolean("is_singtel_user", false) && texts(recycler(a)).contains("Europe"));
      clickText(recycler(a), "Europe");
      clickText(recycler(a), "Europe 60");
      waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
      // A singtel user gets the OTP screen instead of the confirmation screen.
      SingtelPackageSubscriptionActivity otp = started(a, SingtelPackageSubscriptionActivity.class);
      assertTrue(texts(otp.getWindow().getDecorView()).contains("Europe 60 (valid for 7 days)"));
      ((EditText) otp.findViewById(R.id.editText)).setText("123456");
      // Submits the six-digit OTP typed in the line above.
      otp.findViewById(R.id.buttonSubmit).performClick();
      waitUntil(() -> dialogText().contains("failed"));
      assertTrue(dialogText(), dialogText().contains("Your purchase of Europe 60 failed. Reason: Carrier billing is not available"));
      // Exactly one carrier-billing attempt, for package 201, reached the server.
      assertEquals("[201]", BillingApi.carrierBillingTried.toString());
      assertTrue(BillingApi.account("6591234567").subscriptions.isEmpty());
   }

   @Test
   public void autoRenewSwitchesOnAndOff() {
      MyProfileActivity a = openProfile(1);
      // The first click turns auto-renew on; the wait needs both the server flag and the success
      // toast.
      a.findViewById(R.id.switch_auto_renew).performClick();
      waitUntil(() -> BillingApi.account(ME).autoRenew
            && a.getString(R.string.auto_renew_status_changed_successfully).equals(ShadowToast.getTextOfLatestToast()));
      // Clearing the toast keeps the second wait from matching the first toast.
      ShadowToast.reset();
      a.findViewById(R.id.switch_auto_renew).performClick();
      // The second click turns it off; any toast counts here.
      waitUntil(() -> !BillingApi.account(ME).autoRenew && ShadowToast.getTextOfLatestToast() != null);
   }

   @Test
   public void thePackageLoaderIsHiddenWhenTheListIsRefused() {
      // A wrong password makes the server refuse the package list.
      CountryCodeProvider.setPassword("0000");
      // Collects the extra keys of every dashboard broadcast seen.
      List<String> loader = new CopyOnWriteArrayList<>();
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            loader.addAll(intent.getExtras().keySet());
         }
      };
      // Registered before the screen opens so the show-loader broadcast sent while it opens is not
      // missed.
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
      try {
         openProfile(0);
         waitUntil(() -> loader.contains("TYPE_SHOW_LOADER_IN_PACKAGE") && loader.contains("TYPE_HIDE_LOADER_IN_PACKAGE"));
      } finally {
         // Unregistered in finally so the receiver does not outlive the test.
         LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
      }
   }

   @Test
   public void aWrongPasswordIsRefusedAndShown() {
      CountryCodeProvider.setPassword("0000");
      // Opening tab 1 makes the refused login show a support dialog.
      openProfile(1);
      // Checks every shown dialog rather than only the latest, since another may be on top.
      waitUntil(() -> ShadowDialog.getShownDialogs().stream()
            .anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("Please contact support(108)")));
   }
}
