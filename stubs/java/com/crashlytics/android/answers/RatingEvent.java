package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' rating event (not served to this build): a rating and the
 * kind of content rated.
 */
public class RatingEvent extends AnswersEvent<RatingEvent> {

   public RatingEvent() {
      super("rating");
   }

   public RatingEvent putRating(int rating) {
      attributes.put("rating", rating);
      return this;
   }

   public RatingEvent putContentType(String contentType) {
      attributes.put("contentType", contentType);
      return this;
   }
}
