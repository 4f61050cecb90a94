package com.elvalio.itelmobiledialer.video;

/**
 * The screen of a video call this user placed. DialerService starts it with extras "from_dialer"
 * ("outgoing") and "number". It is the ringing screen's layout and handling, showing the in-call
 * controls and "call progressing" from the start; the camera and the peer's video start with the
 * first duration broadcast.
 */
public class OutgoingVideoCallerAcitivity extends IncomingVideoCallAcitivity {
   @Override
   protected boolean incoming() {
      return false;
   }
}
