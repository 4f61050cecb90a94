package com.elvalio.itelmobiledialer.service;

/**
 * Unregisters on a worker thread; exceptions are printed and swallowed.
 */
final class DialerService$14 extends Thread {

	DialerService$14(DialerService service) {
		this.service = service;
	}

	public final void run() {
		try {
			if (service.sipProvider != null) {
				service.sipProvider.unregister(false);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final DialerService service;
}
