package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends a SIP INFO request to the configured switch, with the dialed number in a plain-text body.
 */
final class DialerService$23 implements Runnable {

	DialerService$23(DialerService service, String dialedNumber) {
		this.service = service;
		this.dialedNumber = dialedNumber;
	}

	public final void run() {
		SIPProvider provider = service.sipProvider;
		String dialedNumber = this.dialedNumber;
		// Both buffers grow with the number's length; the extra 1400 bytes leave room for the
		// fixed headers.
		ByteArray msgBody = new ByteArray(dialedNumber.length() + 100);
		ByteArray msg = new ByteArray(dialedNumber.length() + 1400);
		msg.append("INFO sip:")
			.append(provider.userId).append("@").append(SIPProvider.getConfig().SWITCH_IP).append(":")
			.append(SIPProvider.getConfig().SWITCH_PORT).append(" SIP/2.0\r\n");
		msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(":").append(provider.localPort)
			.append(";rport;branch=").append("andrd-G4bKPj");
		SIPProvider.appendParam(msg);
		msg.append("\r\n");
		msg.append("Max-Forwards: 70\r\n");
		msg.append("From: ").append("<sip:").append(provider.userId).append("@");
		SIPProvider.appendHost(msg);
		msg.append(">;tag=").append("111");
		SIPProvider.appendParam(msg);
		msg.append("\r\n");
		msg.append("To: <sip:")
			.append(provider.userId).append("@");
		SIPProvider.appendHost(msg);
		msg.append(">\r\n");
		msg.append("Call-ID: ").append(provider.callId);
		SIPProvider.appendParam(msg);
		msg.append("@").append(provider.localIp).append("\r\n");
		// Post-increment: this request uses the current cseq and the next one gets one more.
		msg.append("CSeq: ").append(provider.cseq++).append(" INFO\r\n");
		msg.append("Content-Type: text/plain\r\n");
		// The body is built before its length is written, so Content-Length matches it; the
		// trailing CRLF after the body is outside that count.
		msg.append("Content-Length:");
		msgBody.append("iTelSwitchPlus:DialedNumber: ").append(dialedNumber);
		msg.append(msgBody.length).append("\r\n\r\n").append(msgBody).append("\r\n");
		provider.send(provider.socket, msg, provider.serverAddress);
	}

	final DialerService service;
	final String dialedNumber;

}
