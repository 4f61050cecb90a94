package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Edits the preferences the app reads, in the "MobileDialer" file: start on boot ("autostart"),
 * take over international calls of the phone's dialer ("integratewithdialer"), show phone SMS in
 * the chats ("integratewithsms"), allow calls over mobile data ("use_mobile_data"), pop up new
 * messages ("im_popup"), and how to call on Wi-Fi ("wifion") and on mobile data ("gon"). The
 * last two store the id of the checked option.
 */
public class SettingsActivity extends BaseActivity {

   private SharedPreferences preferences;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);
      preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

      bindCheckBox(R.id.settings_autostart, "autostart", false);
      bindCheckBox(R.id.settings_integrate_with_dialer, "integratewithdialer", false);
      bindCheckBox(R.id.settings_integrate_with_sms, "integratewithsms", false);
      bindCheckBox(R.id.settings_use_mobile_data, "use_mobile_data", true);
      bindCheckBox(R.id.settings_im_popup, "im_popup", false);
      bindRadioGroup(R.id.settings_wifi_group, "wifion", R.id.wifi_on_voip);
      bindRadioGroup(R.id.settings_g_group, "gon", R.id.g_on_voip);
   }

   private void bindCheckBox(int viewId, final String key, boolean defaultValue) {
      CheckBox checkBox = findViewById(viewId);
      checkBox.setChecked(preferences.getBoolean(key, defaultValue));
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            preferences.edit().putBoolean(key, isChecked).apply();
         }
      });
   }

   private void bindRadioGroup(int viewId, final String key, int defaultOption) {
      RadioGroup group = findViewById(viewId);
      group.check(preferences.getInt(key, defaultOption));
      group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            preferences.edit().putInt(key, checkedId).apply();
         }
      });
   }
}
