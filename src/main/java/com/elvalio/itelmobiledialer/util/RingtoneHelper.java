package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;

/**
 * Holds what DialerService.startRingtone/stopRingtone need to ring for an incoming call.
 */
public final class RingtoneHelper {
   public static boolean playing = false;
   /**
    * Off/on times in ms: wait 0, vibrate 1 s, pause 1 s, repeated.
    */
   public static long[] vibratePattern = {0, 1000, 1000};

   public Context context;
   public AudioManager audioManager;
   public Vibrator vibrator;
   public Ringtone ringtone;
   public int savedMode;

   public RingtoneHelper(Context context) {
      this.context = context;
      this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      this.savedMode = AudioManager.MODE_NORMAL;
   }
}
