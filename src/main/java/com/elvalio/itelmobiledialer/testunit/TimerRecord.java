package com.elvalio.itelmobiledialer.testunit;

/**
 * This class is being used to track time needed to accomplish certain task/block of code
 * If the timer is stopped then the stop will store the time in miliseconds.
 */
public final class TimerRecord {
    private TimerType type;
    boolean stopped=false;
    /**
     * This variable is being used to store start and stop time of a timer
     */
    TimeRange<Long> range;

    /**
     * This constructor should be called every time a Time Tracking is requested. This constructor will initialise
     * Time range with Long.MIN_VALUE and Long.MAX_VALUE which will be used as start and stop time
     *
     * @param type TimerType
     */
    public TimerRecord(TimerType type) {
        this.type = type;
        range = new TimeRange<Long>(Long.MIN_VALUE, Long.MAX_VALUE);
    }


    public final class TimeRange<T> {
        /**
         * This variable will store start time in milliseconds.
         */
        T start;

        /**
         * This variable will store stop time in milliseconds.
         */
        T end;

        public TimeRange(T start, T end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public final String toString() {
            return "<" + start + ", " + end + ">";
        }
    }

    @Override
    public final String toString() {
        return type.toString() + "\n\t" + range.toString();
    }

}
