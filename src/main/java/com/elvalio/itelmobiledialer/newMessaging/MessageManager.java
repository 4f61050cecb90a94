package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.LinkedList;

/**
 * The outgoing IM queue. Requests are sent in the order queued; one that cannot be sent stays at
 * the head of the queue for the next processQueue().
 */
public final class MessageManager {
   public int sequence = 0;
   public SIPProvider provider;
   private final LinkedList<Message> queue = new LinkedList<Message>();

   public MessageManager(SIPProvider provider) {
      this.provider = provider;
   }

   /**
    * Queues and sends a group request: create (to = first member, no group id yet), rename or add
    * members. {@code members} is ";"-joined; {@code flag} is not sent.
    */
   public void sendGroupRequest(String to, String name, String groupId, String members, String flag,
                                Message.MessageStatus status, Message.MessageType type) {
      int sequence = ++this.sequence;
      Message message = new Message();
      message.setCallID(to + System.currentTimeMillis() + (int) (Math.random() * 100000));
      message.setUser(to);
      message.setGroupId(groupId);
      message.setGroupName(name);
      message.setMembers(members);
      message.setMsgStatus(status);
      message.setMsgType(type);
      message.setSequenceNumber(sequence);
      message.setTimeStamp(System.currentTimeMillis());
      addToQueue(message);
      processQueue();
   }

   public synchronized void addToQueue(Message message) {
      queue.add(message);
   }

   public void processQueue() {
      while (true) {
         Message message;
         synchronized (this) {
            message = queue.peek();
         }
         if (message == null) {
            return;
         }
         provider.sendMessage(message);
         synchronized (this) {
            queue.remove(message);
         }
      }
   }
}
