package com.elvalio.itelmobiledialer.testunit;

/**
 * Stretches of work that TestCounters.TimerTracker times.
 */
public enum TimerType {
   AIRTEL_CONTACT
}
