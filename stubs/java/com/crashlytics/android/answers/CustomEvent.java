package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' custom event (not served to this build): a named event with
 * attributes.
 */
public class CustomEvent extends AnswersEvent<CustomEvent> {

   public CustomEvent(String eventName) {
      super(eventName);
   }
}
