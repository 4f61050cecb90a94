/*
 * Starts file receptions and records them in the message history. startReceiving ignores a null
 * destination or a call ID that already has a receiver. Otherwise it builds a FileReceiver, opens
 * its socket on a new thread through SocketOpener, and inserts a "receiving" message whose
 * presenceNote holds the call ID. On success the listener stops the receiver and updates the entry
 * with 200 and a received text. On failure it deletes the partial file and the entry. Both paths
 * remove the map entry and call clearFileReceive.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.ims.ChatConfig;
import com.elvalio.itelmobiledialer.ims.GroupChatConfig;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link FileReceiver} per call ID and records the received files
 * in the message history.
 */
public final class FileReceiverQueue {
	SIPProvider provider;

	DataHelper historyDb;
	/**
	 * Synchronized because the listeners run on each receiver's worker thread while startReceiving
	 * runs on the caller's thread.
	 */
	public Map<String, FileReceiver> receivers = Collections.synchronizedMap(new HashMap<String, FileReceiver>());

	boolean receiving = false;

	public FileReceiverQueue(final SIPProvider provider) {
		this.provider = provider;
		historyDb = DataHelper.getInstance(provider.service);
	}

	public final void startReceiving(FileReceiveInfo file, int localPort,
			InetSocketAddress dest, final String callerNumber,
			final String callId) {
		if (dest != null
				&& receivers.get(callId) == null) {
			Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);

			receiving = true;
			try {

				receivers.put(callId, new FileReceiver(file, localPort, dest,
						new FileReceiver.ReceiveListener() {
							public final void onFileReceived() {
								Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callId);

								try {
									receiving = false;
									// The lookup returns null once the entry has been removed, so
									// a second callback for the same ID does nothing.
									FileReceiver fileReceiver = receivers.get(callId);
									if (fileReceiver != null) {
										fileReceiver.stop();

										DialerService.refreshNotifications();
										historyDb.updateFileMessage(
												callerNumber,
												callId,
												200,
												provider.service
														.getString(R.string.you_have_received_a_file));

										receivers.remove(callId);
										provider.clearFileReceive(callId);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							public final void onFileTransferFailed() {
								Log.i("FileReceiverQueue",
										"onFileTransferFailed :  CallID: "
												+ callId);
								try {
									receiving = false;
									FileReceiver fileReceiver = receivers.get(callId);
									if (fileReceiver != null) {
										fileReceiver.stop();

										// The partly written file is deleted, so no truncated file
										// stays under the received name.
										File tempFile = new File(fileReceiver.getFilePath());
										tempFile.delete();

										DialerService.refreshNotifications();
										historyDb.deleteFileMessage(callerNumber, callId);
										
										receivers.remove(callId);
										provider.clearFileReceive(callId);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}));
				// Map.put returns the previous value, not the new one, so the receiver is read
				// back from the map.
				FileReceiver fileReceiver = receivers.get(callId);
				// Socket binding and worker start happen on a separate thread, so this method
				// returns without waiting for them.
				SocketOpener opener = new SocketOpener(fileReceiver);
				new Thread(opener).start();

				Subscriber message = new Subscriber();
				message.imageHash = receivers.get(callId).getFilePath();
				message.lastOnlineTime = System.currentTimeMillis();
				message.name = callerNumber;
				message.number = "";
				try {
					// With number set to empty, the first test depends on ownChatEnabled and the
					// caller matching ChatConfig.ownNumber; the second compares the empty number
					// with ownGroupId.
					if ((ChatConfig.ownChatEnabled
							&& message.number.length() == 0 && message.name
							.equalsIgnoreCase(ChatConfig.ownNumber))
							|| (GroupChatConfig.ownGroupEnabled && message.number
									.equalsIgnoreCase(GroupChatConfig.ownGroupId))) {
						message.status = 0;
					} else {
						message.status = 1;
					}
				} catch (Exception e) {
					// Any exception from these checks falls back to status 0.
					message.status = 0;
				}
				message.lookupKey = provider.service
						.getString(R.string.receiving_a_file);
				message.presenceState = 1;
				message.presenceNote = callId;
				message.priority = 2;

				historyDb.insertFileMessage(message);

			} catch (Exception e) {
				// If construction throws, for example on a non-numeric size, no receiver is put in
				// the map and no history entry is written.
				e.printStackTrace();
			}

		}
	}
}
