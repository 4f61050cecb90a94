package com.elvalio.itelmobiledialer.service;

/**
 * Disconnects the SIP provider on a worker thread; exceptions are not caught here.
 */
final class DialerService$13 extends Thread {

	DialerService$13(DialerService service) {
		this.service = service;
	}

	public final void run() {
		if (service.sipProvider != null) {
			service.sipProvider.disconnect();
		}
	}

	final DialerService service;
}
