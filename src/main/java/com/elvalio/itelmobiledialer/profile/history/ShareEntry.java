package com.elvalio.itelmobiledialer.profile.history;

/**
 * direction stays 0 and phoneNumber null when the parser cannot tell the user's side.
 */
public final class ShareEntry {
    String label;
    String phoneNumber;
    String remarks;
    int direction;// 3 to, 4 from
    int shareType;// 1 package share, 2 credit share
    long shareAmount;
}
