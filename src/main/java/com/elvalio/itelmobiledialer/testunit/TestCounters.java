/*
 * Counts hits per TestType and times blocks per TimerType, writing results to the Android log.
 * initCounters must run before recordHit, because it fills the static map with one HitCounter per
 * TestType. startTest records the start time and schedules a one-shot Timer that later clears
 * running and logs one report of every counter. The nested TimerTracker keeps one TimerRecord per
 * TimerType; start opens it, stop closes it, and both log its range.
 */
package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Any class which wants to test should call TestCounters.recordHit()
 * static method to take hits.
 */
public final class TestCounters {
    /**
     * this is a map to store hits for these counters
     */
    private static HashMap<TestType, HitCounter> entries = new HashMap<TestType, HitCounter>();

    private static long startTime = 0;
    private static long endTime = Long.MAX_VALUE;

    private static boolean running = false;
    private static int testCount = 0;
    private static boolean logHits = false;

    /**
     * Starts a test run and logs the collected hits once durationMillis has passed.
     */
    public static void startTest(long durationMillis) {
        startTime = System.currentTimeMillis();
        running = true;

        final Timer timer = new Timer();
        // Timer runs this task once, on its own background thread, durationMillis after
        // scheduling; counts keep growing until then.
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                running = false;
                endTime = System.currentTimeMillis();
                testCount = 0;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("==============================================\n\n");
                stringBuilder.append("==============Test Result=====================");
                stringBuilder.append("\n");
                for (TestType key : entries.keySet()) {
                    HitCounter entry = entries.get(key);
                    stringBuilder.append(entry.label + " : " + entry.hits).append("\n");
                }
                // Integer division truncates, so a run of 2,500 ms reports 2 seconds.
                stringBuilder.append("\n\n" + "Test run for " + (endTime - startTime) / 1000 + " seconds");
                Log.i("testLog", stringBuilder.toString());
                timer.cancel();
            }
        }, durationMillis);
    }

    /**
     * @param type the TestType whose hit count is incremented
     */
    public static void recordHit(TestType type) {
        // Throws NullPointerException unless initCounters has filled the map, because the entry is
        // used without a null check.
        HitCounter entry = entries.get(type);
        entry.hits++;
        if (logHits) {
            Log.i("testLog", "Hit at " + entry.label + " : " + entry.hits);
        }

    }

    /**
     * Each call replaces every entry with a fresh HitCounter, so it also resets all counts to
     * zero.
     */
    public static void initCounters() {
        for (TestType counter : TestType.values()) {
            entries.put(counter, new HitCounter(counter.toString()));
        }

    }

    public static void stopHitLogging() {
        logHits = false;
    }

    public static final class TimerTracker {
        static HashMap<TimerType, TimerRecord> timers = new HashMap<TimerType, TimerRecord>();

        public static void start(TimerType type) {
            // A new record per start means that restarting a type discards its earlier range.
            TimerRecord timerRecord = new TimerRecord(type);
            timerRecord.range.start = System.currentTimeMillis();
            timers.put(type, timerRecord);
            logTimer(type, true);
        }

        public static void stop(TimerType type) {
            if (timers.containsKey(type)) {
                TimerRecord record = timers.get(type);
                boolean alreadyStopped = record.stopped;
                // Only the first stop stamps the end time; repeated stops just log the range
                // already stored.
                if (!alreadyStopped) {
                    record.range.end = System.currentTimeMillis();
                    record.stopped = true;
                }

                logTimer(type, false);
            } else {
                // A type that was never started is still logged, with a message that its timer is
                // not initialised.
                logTimer(type, false);
            }
        }

        private static void logTimer(TimerType type, boolean started) {
            String msg;
            if (started) {
                msg = "start : ";
            } else {
                msg = "stop : ";
            }

            TimerRecord record = timers.get(type);
            if (record != null) {
                // An end still at Long.MAX_VALUE means stop has not run; otherwise the difference
                // is logged, e.g. start 1000 and end 1350 give 350 milli seconds.
                if (record.range.end == Long.MAX_VALUE) {
                    msg += type.toString() + "<" + record.range.start + ", " + "Timer is running" + ">";
                    Log.i("timerTestLog", msg);
                } else {
                    msg += type.toString() + "<" + record.range.start + ", " + record.range.end + ">";
                    msg += " # Total time needed :" + (record.range.end - record.range.start) + " milli seconds.";
                    Log.i("timerTestLog", msg);
                }
            } else {
                msg += type.toString() + " : Timer is not initialised";
                Log.i("timerTestLog", msg);
            }
        }
    }

}
