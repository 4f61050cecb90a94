/*
 * Binds a UDP socket for a FileReceiver, then starts its keep-alive thread, its 5-second timeout
 * timer and its PacketReceiver worker. The socket is created before any of these starts, since
 * sendPacket sends nothing while socket is null.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.net.DatagramSocket;
import java.util.Timer;

final class SocketOpener implements Runnable {
	final FileReceiver receiver;

	SocketOpener(final FileReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	public final void run() {
		try {
			Log.d("Mkhan", "Creating and connecting socket");
			receiver.socket = null;
			int basePort = PhoneNumberFormatter.randomNumber() % 1000 + 30000;
			int trialCount = 0;

			// Ports are tried upward from 30000 plus randomNumber() % 1000 until one binds; bind
			// failures are only printed.
			while (receiver.socket == null) {
				try {
					receiver.socket = new DatagramSocket(basePort+ trialCount++);
					// The one-second timeout lets the worker count silent periods and notice
					// stop().
					receiver.socket.setSoTimeout(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("Mkhan", "Socket Created at : "+ receiver.socket.getLocalSocketAddress().toString());
			
			receiver.receiving = true;
			receiver.keepAliveThread.start();
			receiver.timeoutTimer = new Timer();
			receiver.timeoutTimer.schedule(new TimeoutTask(receiver), 5000);
			receiver.worker = new Thread(receiver.new PacketReceiver(receiver.file));
			receiver.worker.start();

		} catch (Exception e) {
			Log.e("Mkhan37","Socket exeption inside Start receiving function");
			e.printStackTrace();
		}
	}
}
