package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Where call audio goes: earpiece, speaker or Bluetooth, through the system audio manager.
 */
public final class AudioRouter {
   public AudioManager audioManager;

   public AudioRouter(Context context) {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
   }
}
