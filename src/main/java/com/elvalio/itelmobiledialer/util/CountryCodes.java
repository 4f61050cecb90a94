package com.elvalio.itelmobiledialer.util;

import com.airteltalk.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The countries the phone-number library knows, with their calling codes.
 */
public final class CountryCodes {

   /**
    * Keyed by calling code without "+", e.g. "44". Where several countries share a code, the
    * library's main country for it is kept (the United States for "1").
    */
   public static final Map<String, Country> countriesByCode = new HashMap<String, Country>();

   /**
    * Every country, sorted by name.
    */
   public static final List<Country> countries = new ArrayList<Country>();

   static {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      for (String region : util.getSupportedRegions()) {
         int code = util.getCountryCodeForRegion(region);
         String name = new Locale("", region).getDisplayCountry(Locale.ENGLISH);
         Country country = new Country(region, name, String.valueOf(code), R.drawable.ic_country_flag);
         countries.add(country);
         if (region.equals(util.getRegionCodeForCountryCode(code))) {
            countriesByCode.put(country.dialCode, country);
         }
      }
      Collections.sort(countries, new Comparator<Country>() {
         @Override
         public int compare(Country a, Country b) {
            return a.countryName.compareToIgnoreCase(b.countryName);
         }
      });
   }

   /**
    * @return the country with this ISO region code (e.g. "SG"), or null
    */
   public static Country byIsoCode(String isoCode) {
      for (Country country : countries) {
         if (country.isoCode.equalsIgnoreCase(isoCode)) {
            return country;
         }
      }
      return null;
   }
}
