/*
 * Declares the eight-constant CounterType enum beside private static start and end time, logging
 * flag and event count fields.
 */
package com.elvalio.itelmobiledialer.testunit;

public final class WhiteBoxStatic {

    private static long startTimeMillis = 0;
    private static long endTimeMillis = Long.MAX_VALUE;
    private static boolean logEnabled = false;
    private static int eventCount = 0;

    public enum CounterType {
        PHONE_CONTACT, AIRTEL_CONTACT, SUBSCRIBER, RECENT_CALLS, FAVORITE_CONTACT, MESSAGES, GROUP_MESSAGES, PHOTO_FOR_GROUP

    }
}
