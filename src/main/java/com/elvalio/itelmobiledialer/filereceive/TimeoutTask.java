/*
 * After 5 seconds, stops the receiver's keep-alive stream and discards its timer, whether or not
 * data has arrived.
 */
package com.elvalio.itelmobiledialer.filereceive;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {
	final FileReceiver receiver;

	TimeoutTask(final FileReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	public final void run() {
		receiver.receiving = false;
		if (receiver.timeoutTimer != null) {
			receiver.timeoutTimer.cancel();
			receiver.timeoutTimer = null;
		}
	}
}
