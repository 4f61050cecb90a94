package com.elvalio.itelmobiledialer.ims;

/**
 * The one-to-one chat open on screen. While ownChatEnabled is set, a message from ownNumber is
 * stored as seen and raises no notification. ChatFragment sets it while it is resumed.
 */
public final class ChatConfig {
   public static boolean ownChatEnabled;
   public static String ownNumber;

   private ChatConfig() {
   }
}
