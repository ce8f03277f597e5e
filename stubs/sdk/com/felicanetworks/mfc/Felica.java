// Stand-in for the Mobile FeliCa SDK's Felica service: a bound service giving access to the
// phone's FeliCa chip. Activation always fails (the app holds no permit here); the card on the
// chip is handed in by the host through setTag and read over NFC-F.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Binder;
import android.os.IBinder;

import net.kazzz.felica.FeliCaException;
import net.kazzz.felica.FeliCaTag;
import net.kazzz.felica.command.ReadResponse;
import net.kazzz.felica.lib.FeliCaLib;

/** The FeliCa chip service. Bind to it and use {@link LocalBinder#getInstance()}. */
public class Felica extends Service {

    /** Error code passed to errorOccurred when no valid permit is found. */
    private static final int ERROR_PERMIT = 4;
    private static final long POLL_INTERVAL_MS = 20;

    /** Binder handed to clients of the service. */
    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private volatile Tag heldTag;
    private volatile boolean opened;
    private volatile int selectTimeout;

    /** Set by select: the tag it polled and the answer it got. */
    private Tag selectedTag;
    private FeliCaTag selectedCard;
    private byte[] idm;
    private byte[] pmm;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Host-facing, not part of the chip interface: the host's hand (tests, the start command)
     * holds a card to the chip or takes it away.
     *
     * @param tag the card now held to the chip, or null when the card is taken away
     */
    public void setTag(Tag tag) {
        heldTag = tag;
    }

    /**
     * Checks the application's FeliCa permits. No permit is valid here, so this always reports
     * error 4 ("valid permits not found") to the listener, before returning.
     */
    public void activateFelica(String[] permits, FelicaEventListener listener)
            throws FelicaException, IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listener.errorOccurred(ERROR_PERMIT, "valid permits not found", null);
    }

    public void open() throws FelicaException {
        opened = true;
    }

    public void close() throws FelicaException {
        opened = false;
        forgetSelection();
    }

    public void inactivateFelica() throws FelicaException {
        opened = false;
        forgetSelection();
    }

    /** Time select waits for a card, in milliseconds. */
    public void setSelectTimeout(int ms) throws FelicaException {
        if (ms < 0) {
            throw new FelicaException("negative timeout");
        }
        selectTimeout = ms;
    }

    /**
     * Waits up to the select timeout for a card held to the chip, then polls it for the system
     * code and remembers its IDm and PMm.
     */
    public void select(int target, int systemCode) throws FelicaException {
        long deadline = System.currentTimeMillis() + selectTimeout;
        Tag tag = heldTag;
        while (tag == null) {
            if (System.currentTimeMillis() >= deadline) {
                throw new FelicaException("no card found");
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new FelicaException("interrupted while waiting for a card");
            }
            tag = heldTag;
        }
        forgetSelection();
        FeliCaTag card = new FeliCaTag(tag);
        try {
            card.polling(systemCode);
        } catch (FeliCaException e) {
            throw new FelicaException("polling failed: " + e.getMessage(), e);
        }
        synchronized (this) {
            selectedTag = tag;
            selectedCard = card;
            idm = card.getIDm();
            pmm = card.getPMm();
        }
    }

    public synchronized byte[] getIDm() throws FelicaException {
        checkSelected();
        return idm.clone();
    }

    /** The IC code: the first two bytes of the PMm. */
    public synchronized byte[] getICCode() throws FelicaException {
        checkSelected();
        return new byte[] {pmm[0], pmm[1]};
    }

    /** Reads each block of the list from the selected card, in order. */
    public Data[] read(BlockList blocks) throws FelicaException {
        FeliCaTag card;
        synchronized (this) {
            checkSelected();
            card = selectedCard;
        }
        Data[] result = new Data[blocks.size()];
        for (int i = 0; i < result.length; i++) {
            Block block = blocks.get(i);
            ReadResponse response;
            try {
                response = card.readWithoutEncryption(
                        new FeliCaLib.ServiceCode(block.getServiceCode()),
                        (byte) block.getBlockNo());
            } catch (FeliCaException e) {
                throw new FelicaException("read failed: " + e.getMessage(), e);
            }
            if (response.getStatusFlag1() != 0) {
                throw new FelicaException("read failed: status flag1 "
                        + response.getStatusFlag1());
            }
            byte[] bytes = response.getBlockData();
            // The low six bits of a service code give its attribute; 0x0C-0x0F are cyclic.
            int attribute = block.getServiceCode() & 0x3F;
            result[i] = (attribute >= 0x0C && attribute <= 0x0F)
                    ? new CyclicData(bytes) : new RandomData(bytes);
        }
        return result;
    }

    /** Fails unless a card was selected and that same card is still held to the chip. */
    private void checkSelected() throws FelicaException {
        if (selectedCard == null) {
            throw new FelicaException("no card selected");
        }
        if (heldTag != selectedTag) {
            throw new FelicaException("card removed");
        }
    }

    private synchronized void forgetSelection() {
        selectedTag = null;
        selectedCard = null;
        idm = null;
        pmm = null;
    }
}
