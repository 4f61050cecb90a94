package com.elvalio.itelmobiledialer.ims;

/**
 * The group chat open on screen. While ownGroupEnabled is set, a message to the group ownGroupId
 * is stored as seen and raises no notification. GroupChatFragment sets it while it is resumed.
 */
public final class GroupChatConfig {
   public static boolean ownGroupEnabled;
   public static String ownGroupId;

   private GroupChatConfig() {
   }
}
