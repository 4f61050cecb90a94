package com.elvalio.itelmobiledialer.util;

/**
 * State of the current VoIP call, as the SIP provider tracks it: an INVITE sent, the provisional
 * responses (100 Trying, 180 Ringing, 183 Session Progress), connected (200 OK), or ringing here.
 */
public enum CallState {
   TRYING,
   _180_RING,
   _183_PROGRESS,
   _200_OK,
   INCOMING,
   INVITE
}
