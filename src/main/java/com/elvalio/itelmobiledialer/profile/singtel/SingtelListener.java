package com.elvalio.itelmobiledialer.profile.singtel;

/**
 * Results of SingtelManager's requests, called on its worker thread.
 */
public interface SingtelListener {
   void onStatus(int status);

   void onStatusMessage(int status, String message);
}
