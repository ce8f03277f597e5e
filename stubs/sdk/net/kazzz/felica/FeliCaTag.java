// Stand-in for the FeliCa command library's card object: sends Polling and Read Without
// Encryption frames to a tag over android.nfc.tech.NfcF.
package net.kazzz.felica;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import java.io.IOException;
import java.util.Arrays;

import net.kazzz.felica.command.ReadResponse;
import net.kazzz.felica.lib.FeliCaLib;

/** A FeliCa card reached through an NFC tag. */
public class FeliCaTag {
    private static final byte CMD_POLLING = 0x00;
    private static final byte RES_POLLING = 0x01;
    private static final byte CMD_READ = 0x06;
    private static final byte RES_READ = 0x07;
    private static final int BLOCK_SIZE = 16;

    private final Tag tag;
    private NfcF nfcF;
    private byte[] idm;
    private byte[] pmm;

    public FeliCaTag(Tag tag) {
        this.tag = tag;
    }

    /** Polls for the system code and keeps the card's IDm and PMm. */
    public void polling(int systemCode) throws FeliCaException {
        byte[] frame = {
            6, CMD_POLLING, (byte) (systemCode >> 8), (byte) systemCode,
            0x01, // request code: system code
            0x00, // time slot
        };
        byte[] res = send(frame);
        if ((res.length != 18 && res.length != 20) || (res[0] & 0xFF) != res.length
                || res[1] != RES_POLLING) {
            throw new FeliCaException("bad polling answer");
        }
        idm = Arrays.copyOfRange(res, 2, 10);
        pmm = Arrays.copyOfRange(res, 10, 18);
    }

    /** Reads one block of one service; a status flag1 other than 0 comes back in the response. */
    public ReadResponse readWithoutEncryption(FeliCaLib.ServiceCode sc, byte blockNo)
            throws FeliCaException {
        if (idm == null) {
            throw new FeliCaException("polling first");
        }
        int code = sc.getCode();
        byte[] frame = new byte[16];
        frame[0] = (byte) frame.length;
        frame[1] = CMD_READ;
        System.arraycopy(idm, 0, frame, 2, 8);
        frame[10] = 1;                    // number of services
        frame[11] = (byte) code;          // service code, little-endian
        frame[12] = (byte) (code >> 8);
        frame[13] = 1;                    // number of blocks
        frame[14] = (byte) 0x80;          // 2-byte block list element, service index 0
        frame[15] = blockNo;
        byte[] res = send(frame);
        if (res.length < 12 || (res[0] & 0xFF) != res.length || res[1] != RES_READ
                || !Arrays.equals(Arrays.copyOfRange(res, 2, 10), idm)) {
            throw new FeliCaException("bad read answer");
        }
        int flag1 = res[10] & 0xFF;
        if (flag1 != 0) {
            return new ReadResponse(flag1, new byte[0]);
        }
        if (res.length < 13 || res.length != 13 + (res[12] & 0xFF) * BLOCK_SIZE) {
            throw new FeliCaException("bad read answer length");
        }
        return new ReadResponse(flag1, Arrays.copyOfRange(res, 13, res.length));
    }

    /** IDm from the last polling, or null before it. */
    public byte[] getIDm() {
        return idm;
    }

    /** PMm from the last polling, or null before it. */
    public byte[] getPMm() {
        return pmm;
    }

    private byte[] send(byte[] frame) throws FeliCaException {
        try {
            if (nfcF == null) {
                NfcF f = NfcF.get(tag);
                if (f == null) {
                    throw new FeliCaException("not an NFC-F tag");
                }
                try {
                    f.connect();
                } catch (IOException e) {
                    // A Tag has one connection at a time; another FeliCaTag for the same Tag may
                    // hold it, and transceive goes through that connection. If nothing is
                    // connected, transceive below fails with IllegalStateException.
                }
                nfcF = f;
            }
            byte[] res = nfcF.transceive(frame);
            if (res == null || res.length == 0) {
                throw new FeliCaException("no answer");
            }
            return res;
        } catch (IOException | IllegalStateException | SecurityException e) {
            throw new FeliCaException("transceive failed: " + e.getMessage(), e);
        }
    }
}
