// Stand-in for the Mobile FeliCa SDK's block data of a random-access service.
package com.felicanetworks.mfc;

/** A block of a random-access service. */
public class RandomData extends Data {
    public RandomData(byte[] bytes) {
        super(bytes);
    }
}
