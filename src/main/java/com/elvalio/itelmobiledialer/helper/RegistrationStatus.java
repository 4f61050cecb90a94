/*
 * Reports an account as registered when SIPProvider.registrationStates holds an entry for it whose
 * value is anything but 4; an account with no entry counts as not registered.
 */
package com.elvalio.itelmobiledialer.helper;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class RegistrationStatus {
    public static boolean isRegistrationActive(String account) {
        boolean isRegistrationActive;
        if (SIPProvider.registrationStates.containsKey(account)) {
            isRegistrationActive = SIPProvider.registrationStates.get(account).intValue() != 4;
        } else {
            isRegistrationActive = false;
        }
        return isRegistrationActive;
    }
}
