package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/**
 * Sends a "typing" SIP UPDATE to a user or group, at most one per 900 ms per provider.
 */
final class DialerService$26 implements Runnable {

	DialerService$26(DialerService service, String fromUser, String target, boolean isGroup) {
		this.service = service;
		this.fromUser = fromUser;
		this.target = target;
		this.isGroup = isGroup;
	}

	public final void run() {
		if (service.sipProvider != null) {
			SIPProvider provider = service.sipProvider;
			String fromUser = this.fromUser;
			String target = this.target;
			String targetForId = this.target;
			// Call-ID is new for each message: target, current time and a generated id,
			// concatenated.
			String callId = targetForId + System.currentTimeMillis() + PhoneNumberFormatter.generateId();
			boolean isGroup = this.isGroup;
			long currentTimestamp = System.currentTimeMillis();
			// The timestamp and sequence number advance even when SIPProvider.enabled is false and
			// nothing is sent. Calls within 900 ms of the last one are dropped, not queued.
			if (currentTimestamp - provider.lastUpdateTime >= 900L) {
				provider.lastUpdateTime = currentTimestamp;
				provider.updateCseq++;
				ByteArray msg = new ByteArray(1500);
				msg.append("UPDATE sip:").append(target).append("@");
				SIPProvider.appendHost(msg);
				msg.append(" SIP/2.0\r\n");
				msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort)
						.append(";rport;branch=").append("andrd-d4bKWMS21584");
				SIPProvider.appendParam(msg);
				msg.append("\r\n");
				msg.append("From: ").append("<sip:").append(fromUser).append("@");
				SIPProvider.appendHost(msg);
				msg.append(">;tag=").append("111");
				SIPProvider.appendParam(msg);
				msg.append("\r\n");
				msg.append("To: <sip:").append(target);
				msg.append("@");
				SIPProvider.appendHost(msg);
				msg.append(">\r\n");
				msg.append("Call-ID: ").append(callId).append("\r\n");
				msg.append("CSeq: ").append(provider.updateCseq).append(" UPDATE\r\n");

				msg.append("Timestamp: ").append(currentTimestamp).append("\r\n");
				msg.append("Contact: ").append("<sip:").append(fromUser).append("@").append(provider.localIp).append(':').append(provider.localPort)
						.append(">;expires=").append(60).append("\r\n");
				msg.append("Max-Forwards: 70\r\n");
				msg.append("Event: IM\r\n");
				msg.append("X-Status: typing\r\n");
				// For groups the same target also goes into X-GroupID.
				if (isGroup) {
					msg.append("X-GroupID: ").append(target).append("\r\n");
				}
				msg.append("Content-Length: 0\r\n");
				if (SIPProvider.enabled) {
					provider.send(provider.socket, msg);
				}
			}
		}
	}

	final DialerService service;
	final String fromUser;
	final String target;
	final boolean isGroup;
}
