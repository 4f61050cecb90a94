package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

/**
 * Device check for video calls. DialerService sets enabled from isSupported() and then calls init.
 */
public final class VideoSupport {
   public static boolean enabled = false;

   /**
    * Video calls need the hardware codecs of API 16 and at least one camera.
    */
   public static boolean isSupported() {
      return Build.VERSION.SDK_INT >= 16 && Camera.getNumberOfCameras() > 0;
   }

   public static void init(SharedPreferences prefs) {
      VideoSettings.videoCallEnabled = enabled;
   }
}
