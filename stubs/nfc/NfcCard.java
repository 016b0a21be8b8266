/*
 * Stand-in for an NFC card in the reader's field: an in-memory MIFARE Classic 1K card (16 sectors
 * of 4 blocks of 16 bytes, key A and key B in each sector's trailer) or an ISO 15693 card (blocks
 * of 4 bytes, addressed write single block). It answers the frames that android.nfc.tech sends
 * through android.nfc.INfcTag, as the NFC service would pass them to a card, and is handed out as
 * a real android.nfc.Tag.
 */
package nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import java.util.Arrays;

public class NfcCard extends INfcTag.Default {
    private static final int NFC_A = 1, NFC_V = 5, MIFARE_CLASSIC = 8;

    private final byte[] uid;
    private final int tech;
    private final byte[][] blocks;
    private int authedSector = -1;

    private NfcCard(byte[] uid, int tech, int blockCount, int blockSize) {
        this.uid = uid;
        this.tech = tech;
        blocks = new byte[blockCount][blockSize];
    }

    /** A MIFARE Classic 1K card with a 4-byte uid and the same key A and B in every sector. */
    public static NfcCard mifareClassic1k(byte[] uid, byte[] key) {
        NfcCard card = new NfcCard(uid, MIFARE_CLASSIC, 64, 16);
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = card.blocks[sector * 4 + 3];
            System.arraycopy(key, 0, trailer, 0, 6);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            System.arraycopy(key, 0, trailer, 10, 6);
        }
        System.arraycopy(uid, 0, card.blocks[0], 0, 4);
        return card;
    }

    /** An ISO 15693 card with an 8-byte uid and the given number of 4-byte blocks. */
    public static NfcCard iso15693(byte[] uid, int blockCount) {
        return new NfcCard(uid, NFC_V, blockCount, 4);
    }

    /** An NFC-A card of no other technology, which answers no frame. */
    public static NfcCard nfcA(byte[] uid) {
        return new NfcCard(uid, NFC_A, 0, 0);
    }

    public byte[] block(int index) {
        return blocks[index];
    }

    /** The card as the reader discovers it, with its technology selected. */
    public Tag tag() {
        Bundle a = new Bundle();
        a.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        a.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x04, 0x00});
        Bundle v = new Bundle();
        v.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        v.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag tag;
        if (tech == NFC_V)
            tag = new Tag(uid, new int[]{NFC_V}, new Bundle[]{v}, 1, 1, this);
        else if (tech == MIFARE_CLASSIC)
            tag = new Tag(uid, new int[]{NFC_A, MIFARE_CLASSIC}, new Bundle[]{a, new Bundle()}, 1, 1, this);
        else
            tag = new Tag(uid, new int[]{NFC_A}, new Bundle[]{a}, 1, 1, this);
        tag.setConnectedTechnology(tech);
        return tag;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        byte[] answer = tech == NFC_V ? iso15693(frame) : tech == MIFARE_CLASSIC ? mifare(frame) : null;
        return answer == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    private byte[] mifare(byte[] frame) {
        int block = frame[1] & 0xFF;
        if (block >= blocks.length)
            return null;
        switch (frame[0] & 0xFF) {
            case 0x60:
            case 0x61:
                byte[] trailer = blocks[block / 4 * 4 + 3];
                int keyAt = frame[0] == 0x60 ? 0 : 10;
                boolean ok = frame.length == 12
                        && Arrays.equals(Arrays.copyOfRange(frame, 2, 6), Arrays.copyOfRange(uid, uid.length - 4, uid.length))
                        && Arrays.equals(Arrays.copyOfRange(frame, 6, 12), Arrays.copyOfRange(trailer, keyAt, keyAt + 6));
                authedSector = ok ? block / 4 : -1;
                return ok ? new byte[0] : null;
            case 0x30:
                return authedSector == block / 4 ? blocks[block].clone() : null;
            case 0xA0:
                if (authedSector != block / 4 || frame.length != 18)
                    return null;
                System.arraycopy(frame, 2, blocks[block], 0, 16);
                return new byte[0];
            default:
                return null;
        }
    }

    private byte[] iso15693(byte[] frame) {
        if (frame.length != 15 || frame[0] != 0x20 || frame[1] != 0x21
                || !Arrays.equals(Arrays.copyOfRange(frame, 2, 10), uid))
            return null;
        int block = frame[10] & 0xFF;
        if (block >= blocks.length)
            return new byte[]{0x01, 0x10};
        System.arraycopy(frame, 11, blocks[block], 0, 4);
        return new byte[]{0x00};
    }
}
