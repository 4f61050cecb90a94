package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics Answers (not served to this build): the common part of an event, its
 * name and its attributes. Events are only recorded by Answers, never sent.
 */
public abstract class AnswersEvent<T extends AnswersEvent> {
   public final String name;
   public final Map<String, Object> attributes = new LinkedHashMap<>();

   AnswersEvent(String name) {
      this.name = name;
   }

   @SuppressWarnings("unchecked")
   public T putCustomAttribute(String key, String value) {
      attributes.put(key, value);
      return (T) this;
   }

   @Override
   public String toString() {
      return name + attributes;
   }
}
