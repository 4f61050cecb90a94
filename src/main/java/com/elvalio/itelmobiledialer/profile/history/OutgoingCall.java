/*
 * Holds one outgoing-call row parsed from a semicolon-separated record; the constructor takes
 * duration, charge, then status, the reverse of the field declarations.
 */
package com.elvalio.itelmobiledialer.profile.history;

public final class OutgoingCall {
    String number;
    String date;
    String time;
    String callStatus;
    String callCharge;
    String durationText;

    public OutgoingCall(String number, String date, String time, String durationText, String callCharge, String callStatus) {
        this.number = number;
        this.date = date;
        this.time = time;
        this.durationText = durationText;
        this.callCharge = callCharge;
        this.callStatus = callStatus;
    }
}
