package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Outgoing files waiting to be sent over UDP, the pair of {@link FileReceiverQueue}. One
 * {@link SenderThread} sends them in turn and waits on this object while the queue is empty; a
 * file that cannot be sent is marked failed (404).
 */
public final class FileSenderQueue {
	public SIPProvider provider;
	public DataHelper dataHelper;
	public final ConcurrentLinkedQueue<FileMessage> queue = new ConcurrentLinkedQueue<FileMessage>();
	public Thread senderThread = null;

	public FileSenderQueue(SIPProvider provider) {
		this.provider = provider;
		dataHelper = DataHelper.getInstance(provider.service);
	}

	private void sendFile(FileMessage entry) {
		throw new UnsupportedOperationException("Signalling: the SIP client and a stand-in switch");
	}

	public final class SenderThread extends Thread {

		public SenderThread() {
			setDaemon(true);
		}

		@Override
		public final void run() {
			try {
				while (true) {
					FileMessage entry;
					synchronized (FileSenderQueue.this) {
						while (queue.isEmpty()) {
							FileSenderQueue.this.wait();
						}
						entry = queue.poll();
					}
					try {
						sendFile(entry);
					} catch (Exception e) {
						Log.w("FileSenderQueue", "file not sent: " + entry.callId + " " + e);
						dataHelper.updateMessageStatus(entry.callId, 404);
					}
				}
			} catch (InterruptedException e) {
				Log.i("FileSenderQueue", "sender stopped");
			}
		}
	}
}
