package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * Cancels the pending outgoing call on a worker thread. Does nothing when there is no provider or
 * no pending call.
 */
final class DialerService$12 extends Thread {

	DialerService$12(DialerService service) {
		this.service = service;
	}

	public final void run() {
		try {
			if (service.sipProvider != null && service.sipProvider.pendingCall != null) {
				// The state change, session reset and empty status run only if cancelCall returns
				// without throwing.
				service.sipProvider.cancelCall(service.sipProvider.pendingCall);
				SIPProvider.callState = CallState._200_OK;
				service.sipProvider.resetSession();
				service.sipProvider.statusBroadcaster.notifyStatus("");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final DialerService service;
}
