package com.elvalio.itelmobiledialer.media;

/**
 * The RTP audio of a call. While {@code muted} the microphone is not sent.
 */
public final class VoiceEngine {
   public volatile boolean muted = false;

   /** Sends a DTMF tone: 0-9, 10 for '*', 11 for '#'. */
   public void sendDtmf(int digit) {
      throw new UnsupportedOperationException("Signalling: the SIP client and a stand-in switch");
   }
}
