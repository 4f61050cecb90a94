package com.elvalio.itelmobiledialer.ims;

import java.util.HashMap;

/**
 * Unsent text left in a chat, keyed by the conversation number or the group id. A draft is kept
 * for the life of the process and handed back once when its chat opens again.
 */
public final class MessageDrafts {
   private static final HashMap<String, String> drafts = new HashMap<>();

   private MessageDrafts() {
   }

   public static void save(String conversationKey, String text) {
      drafts.put(conversationKey, text);
   }

   /**
    * Returns the draft of the conversation, or null, and forgets it.
    */
   public static String take(String conversationKey) {
      return drafts.remove(conversationKey);
   }
}
