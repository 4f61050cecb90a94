/*
 * Holds one queued IM request as plain fields with setters and getters and no logic of its own.
 * MessageManager fills it when queuing a group request. The call id joins the recipient, the
 * current time and a random number, and the sequence number and queuing time are filled in too.
 * The message then goes to the provider's sendMessage.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One outgoing IM request (a seen receipt or a group request) waiting in the
 * {@link MessageManager} queue.
 */
public final class Message {

   /**
    * Which request this is: create a group, rename it, add members, or send a seen receipt.
    */
   public enum MessageStatus {
      IM_GROUP_CREATE,
      IM_GROUP_UPDATE_SUBJECT_CHANGE,
      IM_GROUP_UPDATE_ADD,
      IM_SEND_SEEN
   }

   /**
    * The kind of send: group subscribe, group update or seen.
    */
   public enum MessageType {
      IM_GROUP_SUBSCRIBE_SEND,
      IM_GROUP_UPDATE_SEND,
      IM_SEEN_SEND
   }

   private String callID;
   private String fromUser;
   private String fromTag;
   private String toTag;
   private String user;
   private String groupId;
   private String groupName;
   private String members;
   private String branch;
   private MessageStatus msgStatus;
   private MessageType msgType;
   /**
    * Taken from MessageManager's counter, which is incremented before use, so its first request
    * gets 1.
    */
   private int sequenceNumber;
   /**
    * Milliseconds from System.currentTimeMillis at the time of queuing.
    */
   private long timeStamp;

   public Message() {
   }

   public void setCallID(String callID) {
      this.callID = callID;
   }

   public void setFromUser(String fromUser) {
      this.fromUser = fromUser;
   }

   public void setFromTag(String fromTag) {
      this.fromTag = fromTag;
   }

   public void setToTag(String toTag) {
      this.toTag = toTag;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public void setMembers(String members) {
      this.members = members;
   }

   public void setBranch(String branch) {
      this.branch = branch;
   }

   public void setMsgStatus(MessageStatus msgStatus) {
      this.msgStatus = msgStatus;
   }

   public void setMsgType(MessageType msgType) {
      this.msgType = msgType;
   }

   public void setSequenceNumber(int sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }

   public void setTimeStamp(long timeStamp) {
      this.timeStamp = timeStamp;
   }

   public String getCallID() {
      return callID;
   }

   public String getToTag() {
      return toTag;
   }

   public String getUser() {
      return user;
   }

   public String getGroupId() {
      return groupId;
   }

   public String getGroupName() {
      return groupName;
   }

   public String getMembers() {
      return members;
   }

   public MessageStatus getMsgStatus() {
      return msgStatus;
   }

   public int getSequenceNumber() {
      return sequenceNumber;
   }

   public long getTimeStamp() {
      return timeStamp;
   }
}
