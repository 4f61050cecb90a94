/*
 * Two checks of a number string against a PhoneNumberDesc: one for a possible number and one for a
 * national number.
 */
package com.google.i18n.phonenumbers.internal;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

public interface MatcherApi {
    boolean matchesPossibleNumber(String number, PhoneNumberDesc metadata);

    boolean matchesNationalNumber(String number, PhoneNumberDesc metadata, boolean allowPrefixMatch);
}
