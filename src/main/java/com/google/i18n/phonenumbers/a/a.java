package com.google.i18n.phonenumbers.a;

import com.google.i18n.phonenumbers.b.a.d;

public interface a {
    /**
     * Tests the number against the possible-number pattern held in the metadata.
     */
    boolean matchesPossibleNumber(String number, d metadata);

    /**
     * With allowPrefixMatch, a match of only the leading part can also count.
     */
    boolean matchesNationalNumber(String number, d metadata, boolean allowPrefixMatch);
}
