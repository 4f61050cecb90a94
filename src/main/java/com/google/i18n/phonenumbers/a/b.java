package com.google.i18n.phonenumbers.a;

import com.google.i18n.phonenumbers.b.a.d;
import com.google.i18n.phonenumbers.i;

import java.util.regex.Matcher;

public final class b implements a {
    private final i regexCache;

    /**
     * The constructor is private, so instances come only from here.
     */
    public static a create() {
        return new b();
    }

    private b() {
        this.regexCache = new i(100);
    }

    @Override
    public final boolean matchesNationalNumber(String numberToMatch, d metadata, boolean allowPrefixMatch) {
        Matcher m = this.regexCache.getPatternForRegex(metadata.nationalNumberPattern).matcher(numberToMatch);
        // matches() needs the whole number to fit, while lookingAt() needs only its start to fit.
        return m.matches() || (allowPrefixMatch && m.lookingAt());
    }

    @Override
    public final boolean matchesPossibleNumber(String numberToMatch, d metadata) {
        // The possible-number pattern must cover the entire string; there is no prefix form here.
        return this.regexCache.getPatternForRegex(metadata.possibleNumberPattern).matcher(numberToMatch).matches();
    }
}
