/*
 * Holds one screen's binding to DialerService. bind asks the system to bind, and the connection
 * callback fills service once the binding is made. unbind releases the binding only when
 * bindService had accepted it, and in every case clears the service reference.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to DialerService, creating the service if it is not running.
 * getService is null until the binding is made.
 */
public final class ServiceHelper {

   private final Activity activity;
   private DialerService service = null;
   private boolean bound = false;

   private final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder argument is not read: the instance comes from LocalBinder's static
         // getService.
         service = DialerService.LocalBinder.getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         service = null;
      }
   };

   public ServiceHelper(Activity activity) {
      this.activity = activity;
   }

   public ServiceHelper bind() {
      // bound records whether bindService returned true, so unbind never unbinds a connection the
      // system refused.
      bound = activity.bindService(new Intent(activity, DialerService.class), connection, Context.BIND_AUTO_CREATE);
      return this;
   }

   public void unbind() {
      if (bound) {
         activity.unbindService(connection);
         bound = false;
      }
      service = null;
   }

   public DialerService getService() {
      return service;
   }
}
