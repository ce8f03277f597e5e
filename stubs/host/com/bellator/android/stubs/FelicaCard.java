// Stand-in for a FeliCa card and the phone's NFC controller that talks to it: a simulated card
// with system code 0x0003 that answers Polling and Read Without Encryption frames sent through
// android.nfc.tech.NfcF.
package com.bellator.android.stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.os.Bundle;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simulated FeliCa card. Whoever holds it fills its blocks; {@link #toTag()} gives the Tag
 * Android would hand an application for it, and {@link #discoveredIntent()} the broadcast.
 */
public class FelicaCard extends INfcTag.Stub {
    public static final int SYSTEM_CODE = 0x0003;
    public static final int BLOCK_SIZE = 16;

    /** android.nfc.tech.TagTechnology.NFC_F (a hidden constant). */
    private static final int TECH_NFC_F = 4;
    private static final int ERROR_NOT_SUPPORTED = -21;
    private static final int SERVICE_HANDLE = 1;
    private static final long COOKIE = 1L;

    private final byte[] idm;
    private final byte[] pmm;
    /** Service code to its blocks. */
    private final Map<Integer, byte[][]> services = new LinkedHashMap<>();

    /** A card with services 0x090F (20 blocks), 0x108F (3) and 0x008B (1), all zeroed. */
    public FelicaCard(byte[] idm, byte[] pmm) {
        if (idm == null || idm.length != 8 || pmm == null || pmm.length != 8) {
            throw new IllegalArgumentException("IDm and PMm must be 8 bytes");
        }
        this.idm = idm.clone();
        this.pmm = pmm.clone();
        services.put(0x090F, new byte[20][BLOCK_SIZE]);
        services.put(0x108F, new byte[3][BLOCK_SIZE]);
        services.put(0x008B, new byte[1][BLOCK_SIZE]);
    }

    /** Writes one 16-byte block of one of the card's services. */
    public synchronized void setBlock(int serviceCode, int blockNo, byte[] data16) {
        byte[][] blocks = services.get(serviceCode);
        if (blocks == null) {
            throw new IllegalArgumentException("no service " + Integer.toHexString(serviceCode));
        }
        if (blockNo < 0 || blockNo >= blocks.length) {
            throw new IllegalArgumentException("no block " + blockNo);
        }
        if (data16 == null || data16.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("a block is 16 bytes");
        }
        blocks[blockNo] = data16.clone();
    }

    /** A real Tag for this card, as the NFC service would build it, talking to this card. */
    public Tag toTag() {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcF.EXTRA_SC,
                new byte[] {(byte) (SYSTEM_CODE >> 8), (byte) SYSTEM_CODE});
        extras.putByteArray(NfcF.EXTRA_PMM, pmm.clone());
        return new Tag(idm.clone(), new int[] {TECH_NFC_F}, new Bundle[] {extras},
                SERVICE_HANDLE, COOKIE, this);
    }

    /** The ACTION_TECH_DISCOVERED intent Android sends when this card is tapped. */
    public Intent discoveredIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, toTag());
        intent.putExtra(NfcAdapter.EXTRA_ID, idm.clone());
        return intent;
    }

    @Override
    public synchronized TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        byte[] answer = null;
        if (data != null && data.length >= 2 && (data[0] & 0xFF) == data.length) {
            if (data[1] == 0x00) {
                answer = answerPolling(data);
            } else if (data[1] == 0x06) {
                answer = answerRead(data);
            }
        }
        return answer == null
                ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    /** Polling: length, 0x00, system code (2), request code, time slot. Null when not for us. */
    private byte[] answerPolling(byte[] data) {
        if (data.length != 6) {
            return null;
        }
        int sc = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (sc != SYSTEM_CODE) {
            return null;
        }
        boolean withSystemCode = data[4] == 0x01;
        byte[] res = new byte[withSystemCode ? 20 : 18];
        res[0] = (byte) res.length;
        res[1] = 0x01;
        System.arraycopy(idm, 0, res, 2, 8);
        System.arraycopy(pmm, 0, res, 10, 8);
        if (withSystemCode) {
            res[18] = (byte) (SYSTEM_CODE >> 8);
            res[19] = (byte) SYSTEM_CODE;
        }
        return res;
    }

    /**
     * Read Without Encryption: length, 0x06, IDm (8), service count, service codes (2 each,
     * little-endian), block count, block list elements (2 bytes when bit 0x80 is set, else 3).
     * Null when the frame is malformed or for another card.
     */
    private byte[] answerRead(byte[] data) {
        if (data.length < 11 || !Arrays.equals(Arrays.copyOfRange(data, 2, 10), idm)) {
            return null;
        }
        int pos = 10;
        int serviceCount = data[pos++] & 0xFF;
        if (serviceCount == 0 || pos + serviceCount * 2 + 1 > data.length) {
            return null;
        }
        int[] serviceCodes = new int[serviceCount];
        for (int i = 0; i < serviceCount; i++) {
            serviceCodes[i] = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
        }
        int blockCount = data[pos++] & 0xFF;
        byte[][] out = new byte[blockCount][];
        boolean error = false;
        for (int i = 0; i < blockCount; i++) {
            if (pos + 2 > data.length) {
                return null;
            }
            int head = data[pos] & 0xFF;
            int blockNo;
            if ((head & 0x80) != 0) {
                blockNo = data[pos + 1] & 0xFF;
                pos += 2;
            } else {
                if (pos + 3 > data.length) {
                    return null;
                }
                blockNo = (data[pos + 1] & 0xFF) | ((data[pos + 2] & 0xFF) << 8);
                pos += 3;
            }
            int serviceIndex = head & 0x0F;
            byte[][] blocks = serviceIndex < serviceCount ? services.get(serviceCodes[serviceIndex]) : null;
            if (blocks == null || blockNo >= blocks.length) {
                error = true;
            } else {
                out[i] = blocks[blockNo];
            }
        }
        if (pos != data.length) {
            return null;
        }
        byte[] res;
        if (error) {
            res = new byte[12];
            res[10] = 0x01;
            res[11] = (byte) 0xA8;
        } else {
            res = new byte[13 + blockCount * BLOCK_SIZE];
            res[12] = (byte) blockCount;
            for (int i = 0; i < blockCount; i++) {
                System.arraycopy(out[i], 0, res, 13 + i * BLOCK_SIZE, BLOCK_SIZE);
            }
        }
        res[0] = (byte) res.length;
        res[1] = 0x07;
        System.arraycopy(idm, 0, res, 2, 8);
        return res;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return 0;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[] {TECH_NFC_F};
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return ERROR_NOT_SUPPORTED;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return ERROR_NOT_SUPPORTED;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return ERROR_NOT_SUPPORTED;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 255;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
