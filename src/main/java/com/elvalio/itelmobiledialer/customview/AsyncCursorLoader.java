package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashSet;

/**
 * A CursorLoader whose query is written by the subclass in loadCursor. Cursors tied to a URI with
 * registerObserver or setNotificationUri make the loader load again when that URI is notified.
 * The class is raw, so a subclass may override loadInBackground returning Object and still be
 * handed out as a Loader&lt;Cursor&gt;.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader {
   private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
   private final HashSet<Uri> observedUris = new HashSet<>();
   private Cursor cursor;

   public AsyncCursorLoader(Context context) {
      super(context);
   }

   public abstract Cursor loadCursor();

   @Override
   public Object loadInBackground() {
      return loadCursor();
   }

   /**
    * Ties the cursor to the URI; a notifyChange on it reloads this loader.
    */
   public void registerObserver(Cursor cursor, Uri uri) {
      setNotificationUri(cursor, uri);
   }

   public void setNotificationUri(Cursor cursor, Uri uri) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
      synchronized (observedUris) {
         if (observedUris.add(uri)) {
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
         }
      }
   }

   @Override
   public void deliverResult(Object data) {
      Cursor newCursor = (Cursor) data;
      if (isReset()) {
         if (newCursor != null) {
            newCursor.close();
         }
         return;
      }
      Cursor oldCursor = cursor;
      cursor = newCursor;
      if (isStarted()) {
         super.deliverResult(newCursor);
      }
      if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
         oldCursor.close();
      }
   }

   @Override
   protected void onStartLoading() {
      if (cursor != null) {
         deliverResult(cursor);
      }
      if (takeContentChanged() || cursor == null) {
         forceLoad();
      }
   }

   @Override
   protected void onStopLoading() {
      cancelLoad();
   }

   @Override
   public void onCanceled(Object data) {
      Cursor canceled = (Cursor) data;
      if (canceled != null && canceled != cursor && !canceled.isClosed()) {
         canceled.close();
      }
   }

   @Override
   protected void onReset() {
      super.onReset();
      onStopLoading();
      if (cursor != null && !cursor.isClosed()) {
         cursor.close();
      }
      cursor = null;
      synchronized (observedUris) {
         getContext().getContentResolver().unregisterContentObserver(observer);
         observedUris.clear();
      }
   }
}
