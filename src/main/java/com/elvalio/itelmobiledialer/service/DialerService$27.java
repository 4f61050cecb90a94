package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/**
 * Sends a SIP UPDATE with Event WakeUp to a target, optionally listing extra recipients in a
 * custom header. Unlike the typing message, this is not throttled.
 */
final class DialerService$27 implements Runnable {

	DialerService$27(DialerService service, String target, String[] additionalRecipients, boolean isGroup) {
		this.service = service;
		this.target = target;
		this.additionalRecipients = additionalRecipients;
		this.isGroup = isGroup;
	}

	public final void run() {
		if (service.sipProvider != null) {
			SIPProvider provider = service.sipProvider;
			String target = this.target;
			String[] additionalRecipients = this.additionalRecipients;
			boolean isGroup = this.isGroup;
			long currentTimestamp = System.currentTimeMillis();
			// Increments on every run, even when SIPProvider.enabled is false and nothing is sent.
			provider.wakeupCseq++;
			ByteArray msg = new ByteArray(1500);
			msg.append("UPDATE sip:").append(target).append("@");
			SIPProvider.appendHost(msg);
			msg.append(" SIP/2.0\r\n");
			msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("andrd-4bKWMS21584");
			SIPProvider.appendParam(msg);
			msg.append("\r\n");
			msg.append("From: ").append("<sip:").append(provider.userId.toString()).append("@");
			SIPProvider.appendHost(msg);
			msg.append(">;tag=").append("111");
			SIPProvider.appendParam(msg);
			msg.append("\r\n");
			msg.append("To: <sip:").append(target);
			msg.append("@");
			SIPProvider.appendHost(msg);
			msg.append(">\r\n");
			// Call-ID is new for each message: time, target, then a generated id.
			String callId = System.currentTimeMillis() + target + PhoneNumberFormatter.generateId();
			msg.append("Call-ID: ").append(callId).append("\r\n");
			msg.append("CSeq: ").append(provider.wakeupCseq).append(" UPDATE\r\n");

			msg.append("Timestamp: ").append(currentTimestamp).append("\r\n");
			msg.append("Contact: ").append("<sip:").append(provider.userId.toString()).append("@").append(provider.localIp).append(':').append(provider.localPort)
					.append(">;expires=").append(60).append("\r\n");
			msg.append("Max-Forwards: 70\r\n");
			msg.append("Event: WakeUp\r\n");
			if (isGroup) {
				msg.append("X-GroupID: ").append(target).append("\r\n");
			}
			// A null or empty array omits the header.
			if (additionalRecipients != null && additionalRecipients.length > 0) {
				ByteArray additionalTo = new ByteArray(500);
				for (String additionalRecipient : additionalRecipients) {
					additionalTo.append(additionalRecipient).append(";");
				}
				// Drops the trailing ";", so recipients "a" and "b" give "a;b".
				additionalTo.length--;
				msg.append("X-iTelSwitchPlusAdditionalToList: ").append(additionalTo).append("\r\n");
			}
			msg.append("Content-Length: 0\r\n");
			if (SIPProvider.enabled) {
				provider.send(provider.socket, msg);
			}
		}
	}

	final DialerService service;
	final String[] additionalRecipients;
	final String target;
	final boolean isGroup;
}
