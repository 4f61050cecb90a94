package com.elvalio.itelmobiledialer.service;

/**
 * Runs SIP registration on a worker thread; any exception is only printed.
 */
final class DialerService$10 extends Thread {

	DialerService$10(DialerService service) {
		this.service = service;
	}

	public final void run() {
		try {
			if (service.sipProvider != null) {
				service.sipProvider.register();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final DialerService service;
}
