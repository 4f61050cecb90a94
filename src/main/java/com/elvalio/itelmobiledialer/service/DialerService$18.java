package com.elvalio.itelmobiledialer.service;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.ims.ActiveChatByName;
import com.elvalio.itelmobiledialer.ims.ActiveChatByNumber;

import java.text.SimpleDateFormat;

/**
 * Stores a support message entry built from a lookup key and name, then posts its notification on
 * the service handler.
 */
public final class DialerService$18 implements Runnable {

	public DialerService$18(DialerService service, String lookupKey, String name) {
		this.service = service;
		this.lookupKey = lookupKey;
		this.name = name;
	}

	public final void run() {
		MessageEntry subscriber = new MessageEntry();
		subscriber.lookupKey = lookupKey;
		// A null or empty name falls back to "Dialer Support".
		if (TextUtils.isEmpty(name)) {
			subscriber.name = "Dialer Support";
		} else {
			subscriber.name = name;
		}
		subscriber.priority = 3210;
		subscriber.lastOnlineTime = System.currentTimeMillis();
		subscriber.presenceState = 1;
		// Status is 0 when the entry matches the active chat by name or by account number,
		// otherwise 1.
		if (ActiveChatByName.enabled && subscriber.number.length() == 0 && subscriber.name.equalsIgnoreCase(ActiveChatByName.displayName)
			|| ActiveChatByNumber.enabled && subscriber.number.equalsIgnoreCase(ActiveChatByNumber.accountNumber)) {
			subscriber.status = 0;
		} else {
			subscriber.status = 1;
		}
		// Joins the name's hash and the user name as strings, e.g. hash 42 and user "abc" give
		// "42abc".
		subscriber.presenceNote = subscriber.name.hashCode() + DialerService.getUserName();
		subscriber.number = "";
		subscriber.rank = 0;
		service.dbHelper.addMessage(subscriber);
		// Uses 24-hour time, e.g. "14:05".
		String lastSeen = (new SimpleDateFormat("HH:mm")).format(Long.valueOf(subscriber.lastOnlineTime)).toString();
		DialerService.NotificationTask.setData(service.notificationTask, subscriber.name, subscriber.lookupKey, subscriber.number, lastSeen);
		service.handler.post(service.notificationTask);
	}

	final DialerService service;
	final String name;
	final String lookupKey;
}
