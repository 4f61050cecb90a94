package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Crashlytics Answers (not served to this build). The log calls record the event
 * in memory (readable through getEvents) and send nothing.
 */
public class Answers {
   private static final Answers instance = new Answers();
   private final List<AnswersEvent> events = Collections.synchronizedList(new ArrayList<AnswersEvent>());

   public static Answers getInstance() {
      return instance;
   }

   public void logCustom(CustomEvent event) {
      events.add(event);
   }

   public void logInvite(InviteEvent event) {
      events.add(event);
   }

   public void logRating(RatingEvent event) {
      events.add(event);
   }

   public List<AnswersEvent> getEvents() {
      return events;
   }
}
