package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' invite event (not served to this build): putMethod names how
 * the invitation went out.
 */
public class InviteEvent extends AnswersEvent<InviteEvent> {

   public InviteEvent() {
      super("invite");
   }

   public InviteEvent putMethod(String method) {
      attributes.put("method", method);
      return this;
   }
}
