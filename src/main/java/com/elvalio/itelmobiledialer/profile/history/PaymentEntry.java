/*
 * Holds one payment history row; its natural order puts larger amounts first, the same order as
 * PaymentComparator.
 */
package com.elvalio.itelmobiledialer.profile.history;

public final class PaymentEntry implements Comparable {
    String description;
    String title;
    int paymentType;// 1 package payment, 2 global calling credits
    long amount;

    @Override
    public int compareTo(Object another) {
        return Long.compare(((PaymentEntry) another).amount, amount);
    }

}
