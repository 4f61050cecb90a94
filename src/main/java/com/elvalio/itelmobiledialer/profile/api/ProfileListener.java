package com.elvalio.itelmobiledialer.profile.api;

/**
 * Results of BundleSubscriptionClient's actions. Both methods are called on the task's worker
 * thread, so implementors post UI work to the main looper.
 */
public interface ProfileListener {
   void onStatus2(int status);

   void onStatusMessage2(int status, String message);
}
