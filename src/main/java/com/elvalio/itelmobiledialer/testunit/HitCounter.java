package com.elvalio.itelmobiledialer.testunit;

/**
 * This class will be used to track number of hits in a certain task/block of code
 */
final class HitCounter {
    String label;
    int hits;

    HitCounter(String label){
        this.label=label;
        hits=0;
    }

}
