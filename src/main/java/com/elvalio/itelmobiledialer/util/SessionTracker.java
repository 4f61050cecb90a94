package com.elvalio.itelmobiledialer.util;

/**
 * Counts the screens of the app that are in the foreground. Each screen calls activityResumed in
 * onResume and activityPaused in onPause.
 */
public final class SessionTracker {

   private static int resumedCount = 0;

   public static synchronized void activityResumed() {
      resumedCount++;
   }

   public static synchronized void activityPaused() {
      if (resumedCount > 0) {
         resumedCount--;
      }
   }
}
