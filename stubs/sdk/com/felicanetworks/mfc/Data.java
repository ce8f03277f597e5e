// Stand-in for the Mobile FeliCa SDK's block data returned by Felica.read.
package com.felicanetworks.mfc;

/** The bytes of one block read from the chip. */
public abstract class Data {
    private final byte[] bytes;

    protected Data(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
