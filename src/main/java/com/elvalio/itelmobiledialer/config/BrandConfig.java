/*
 * Fixes at compile time the dialer brand, AIRTELTALK, that other code reads.
 */
package com.elvalio.itelmobiledialer.config;

import com.elvalio.itelmobiledialer.service.DialerService;

final public class BrandConfig {
    final static public DialerService.DialerBrand brand = DialerService.DialerBrand.AIRTELTALK;
}
