package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;

/**
 * The provisioning the switch returns: where the switch is, how to reach it and which services
 * the account may use. It is kept in the private file STUN_INFO.txt (Java serialization).
 * Until provisioning arrives there is no switch address, VoIP and IM count as enabled, and
 * call-through as disabled.
 */
public final class StunInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   public String SWITCH_IP = "";
   public int SWITCH_PORT = 0;
   public boolean useTLSforSignaling = false;
   public boolean useTCPforSignaling = false;
   public boolean CALLTHROUGH = false;
   public boolean VOIP = true;
   public boolean IM = true;
   public ByteArray IVR_EXTENSION = new ByteArray();

   /** True while no usable switch address is known. */
   public boolean invalidSwitchIpAndPort() {
      return SWITCH_IP == null || SWITCH_IP.isEmpty() || SWITCH_PORT <= 0 || SWITCH_PORT > 65535;
   }
}
