// Stand-in for the FeliCa command library's answer to Read Without Encryption.
package net.kazzz.felica.command;

/** Status flags and block data of a Read Without Encryption answer. */
public class ReadResponse {
    private final int statusFlag1;
    private final byte[] blockData;

    /** blockData is empty when statusFlag1 is not 0. */
    public ReadResponse(int statusFlag1, byte[] blockData) {
        this.statusFlag1 = statusFlag1;
        this.blockData = blockData;
    }

    public int getStatusFlag1() {
        return statusFlag1;
    }

    /** The blocks read, 16 bytes each, one after another. */
    public byte[] getBlockData() {
        return blockData;
    }
}
