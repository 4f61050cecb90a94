package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' Instance ID (not served to this build). The token is made
 * on the device: a random value per sender and scope, kept in private preferences so the same
 * token is returned until the app data is cleared.
 */
public class InstanceID {
   private final SharedPreferences store;

   private InstanceID(Context context) {
      store = context.getApplicationContext().getSharedPreferences("instance_id_standin", Context.MODE_PRIVATE);
   }

   public static InstanceID getInstance(Context context) {
      return new InstanceID(context);
   }

   public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
      if (authorizedEntity == null || scope == null)
         throw new IOException("INVALID_PARAMETERS");
      String key = authorizedEntity + "|" + scope;
      String token = store.getString(key, null);
      if (token == null) {
         token = UUID.randomUUID().toString().replace("-", "");
         store.edit().putString(key, token).commit();
      }
      return token;
   }
}
