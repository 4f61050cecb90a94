package com.elvalio.itelmobiledialer.video;

/**
 * Whether video calls are offered (video buttons on the call log and contact screens).
 * VideoSupport.init sets it when the service starts.
 */
public final class VideoSettings {
   public static boolean videoCallEnabled = false;
}
