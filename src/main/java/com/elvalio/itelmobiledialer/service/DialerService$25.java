package com.elvalio.itelmobiledialer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DatabaseHelper;
import com.elvalio.itelmobiledialer.profile.ProfilePictureDownloader;
import com.elvalio.itelmobiledialer.util.ContactUtil;

/**
 * Downloads a contact's profile picture. Once it is saved, drops the number from pending
 * downloads, stores the new image hash on the subscriber row and refreshes watchers.
 */
public final class DialerService$25 implements Runnable {

	public DialerService$25(DialerService service,
							String number, String hash) {
		this.service = service;
		this.number = number;
		this.hash = hash;
	}

	@Override
	public void run() {
		new ProfilePictureDownloader(service).downloadImage(ProfilePictureDownloader.getProfilePictureFile(service, number), ProfilePictureDownloader.pictureHandlerUrl,
				DialerService.getUserName(), DialerService.getPassword(), number, new ProfilePictureDownloader.ImageSavedCallback() {
					@Override
					public void onImageSaved() {
						try {
							// The number leaves the pending set even if the update below fails.
							service.pendingPicDownloads.remove(number);
							Log.i("DialerService", "Updating image hash for " + number + " CurrentHash: " + hash);
							DatabaseHelper dbHelper = DatabaseHelper.getInstance(service);
							String num = number;
							String subscriberimagehash = hash;
							SQLiteDatabase db = null;
							try {
								ContentValues values = new ContentValues();
								values.put("number", num);
								values.put("_id", Long.valueOf(ContactUtil.getContactId(dbHelper.context, num)));
								values.put("presencenote", " ");
								values.put("lookup_key", ContactUtil.getLookupKey(dbHelper.context, num));
								values.put("subscriberimagehash", subscriberimagehash);
								db = dbHelper.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
								// Only rows with this number change; no row is inserted, and
								// rowsAffected is 0 when none match.
								int rowsAffected = db.update("subscriber", values, "number = ?", new String[]{num});
								// Subscriber and contact observers are notified even when no row
								// changed.
								dbHelper.context.getContentResolver().notifyChange(DatabaseHelper.SUBSCRIBER_URI, null);
								dbHelper.context.getContentResolver().notifyChange(DatabaseHelper.CONTACT_URI, null);
								Log.i("SubscriberUpdate", "subscriber updated " + num + " rows affected " + rowsAffected);
							} catch (Exception exception) {
								exception.printStackTrace();
							} finally {
								// The database opened here is closed on every path, including
								// failures.
								if (db != null) {
									db.close();
								}
							}
							// Runs whether or not the update succeeded; its own exceptions are
							// caught by the outer handler.
							service.onWatchListPictureUpdate();
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				});

	}

	final DialerService service;
	final String number;
	final String hash;
}
