/*
 * Implements MatcherApi with regular expressions from the metadata. The patterns are compiled
 * through a RegexCache created with size 100 and reused across calls, and create is the only way
 * to get an instance.
 */
package com.google.i18n.phonenumbers.internal;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;
import com.google.i18n.phonenumbers.RegexCache;

import java.util.regex.Matcher;

public final class RegexBasedMatcher implements MatcherApi {
    private final RegexCache regexCache;

    public static MatcherApi create() {
        return new RegexBasedMatcher();
    }

    private RegexBasedMatcher() {
        this.regexCache = new RegexCache(100);
    }

    @Override
    public final boolean matchesNationalNumber(String numberToMatch, PhoneNumberDesc metadata, boolean allowPrefixMatch) {
        Matcher m = this.regexCache.getPatternForRegex(metadata.getNationalNumberPattern()).matcher(numberToMatch);
        // With allowPrefixMatch, a match at the start is enough: the pattern \d{3} rejects 1234
        // under matches but accepts it under lookingAt.
        return m.matches() || (allowPrefixMatch && m.lookingAt());
    }

    @Override
    public final boolean matchesPossibleNumber(String numberToMatch, PhoneNumberDesc metadata) {
        return this.regexCache.getPatternForRegex(metadata.getPossibleNumberPattern()).matcher(numberToMatch).matches();
    }
}
