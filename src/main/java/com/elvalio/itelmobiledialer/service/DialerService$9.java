package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

/**
 * Shows a long toast (duration 1) asking the user to enable mobile data.
 */
final class DialerService$9 implements Runnable {

	DialerService$9(DialerService service) {
		this.service = service;
	}

	public final void run() {
		Toast.makeText(service, "Please enable Mobile Data Usage from settings page", 1).show();
	}

	final DialerService service;
}
