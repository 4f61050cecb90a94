package com.elvalio.itelmobiledialer.testunit;

/**
 * Places whose hits TestCounters counts.
 */
public enum TestType {
   APP_CONTACTS_LOADER
}
