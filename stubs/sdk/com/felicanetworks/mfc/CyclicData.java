// Stand-in for the Mobile FeliCa SDK's block data of a cyclic service.
package com.felicanetworks.mfc;

/** A block of a cyclic service (service attribute 0x0C-0x0F). */
public class CyclicData extends Data {
    public CyclicData(byte[] bytes) {
        super(bytes);
    }
}
