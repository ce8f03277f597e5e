// Stand-in for the Mobile FeliCa SDK's block address: one block of one service.
package com.felicanetworks.mfc;

/** One block to read: a service code and a block number inside that service. */
public class Block {
    private final int serviceCode;
    private final int blockNo;

    public Block(int serviceCode, int blockNo) {
        this.serviceCode = serviceCode;
        this.blockNo = blockNo;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public int getBlockNo() {
        return blockNo;
    }
}
