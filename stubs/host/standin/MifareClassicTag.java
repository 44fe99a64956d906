/*
 * Device stand-in: a MIFARE Classic 1K card held to the kiosk's NFC reader. It answers what the
 * platform's MifareClassic class sends to the tag (transceive): authenticate a sector with its key
 * (60 key A / 61 key B, block, UID, key), read a block (30 block) and write one (A0 block data),
 * from its 64 blocks of 16 bytes and each sector's keys (MIFARE's default key FF FF FF FF FF FF
 * until changed). A card taken away answers no more. Registered for every run in
 * robolectric.properties.
 */
package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class MifareClassicTag extends ShadowBasicTagTechnology {

    /** The card: its 4-byte UID, 64 blocks, key A and key B of each of the 16 sectors. */
    public static class Card {
        final byte[] uid;
        final byte[][] blocks = new byte[64][16];
        final byte[][][] keys = new byte[16][2][];

        public Card(String uidHex) {
            uid = new byte[uidHex.length() / 2];
            for (int i = 0; i < uid.length; i++) {
                uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
            }
            for (byte[][] sector : keys) {
                sector[0] = new byte[] {-1, -1, -1, -1, -1, -1};
                sector[1] = new byte[] {-1, -1, -1, -1, -1, -1};
            }
        }

        /** The block's bytes as text, up to the first zero byte. */
        public String text(int block) {
            int end = 0;
            while (end < 16 && blocks[block][end] != 0) {
                end++;
            }
            return new String(blocks[block], 0, end, StandardCharsets.US_ASCII);
        }

        public Card write(int block, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            blocks[block] = Arrays.copyOf(bytes, 16);
            return this;
        }

        /** Gives a sector another key A, as a card's owner may. */
        public Card keyA(int sector, byte[] key) {
            keys[sector][0] = key.clone();
            return this;
        }
    }

    private static final Map<String, Card> inField = new ConcurrentHashMap<>();

    @RealObject
    private Object realTechnology;
    private int authenticatedSector = -1;

    /** The card held to the reader: the tag the platform reports for it (NFC-A, MIFARE Classic 1K). */
    public static Tag hold(Card card) {
        inField.put(Arrays.toString(card.uid), card);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
        return Tag.createMockTag(card.uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {nfcA, new Bundle()}, 0);
    }

    private Tag tag() {
        return ReflectionHelpers.getField(realTechnology, "mTag");
    }

    private Card card() throws TagLostException {
        Card card = inField.get(Arrays.toString(tag().getId()));
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        card();
        super.connect();
        tag().setConnectedTechnology(ReflectionHelpers.<Integer>getField(realTechnology, "mSelectedTechnology"));
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        tag().setTechnologyDisconnected();
        authenticatedSector = -1;
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        Card card = card();
        int block = data[1] & 0xFF;
        if (block >= 64) {
            throw new IOException("Transceive failed");
        }
        switch (data[0] & 0xFF) {
            case 0x60:
            case 0x61:                                     // authenticate with key A or B
                byte[] key = Arrays.copyOfRange(data, 6, 12);
                authenticatedSector = Arrays.equals(key, card.keys[block / 4][data[0] & 1]) ? block / 4 : -1;
                if (authenticatedSector < 0) {
                    throw new IOException("Transceive failed");
                }
                return new byte[0];
            case 0x30:                                     // read a block of the authenticated sector
                if (authenticatedSector != block / 4) {
                    throw new IOException("Transceive failed");
                }
                return card.blocks[block].clone();
            case 0xA0:                                     // write one
                if (authenticatedSector != block / 4 || data.length < 18) {
                    throw new IOException("Transceive failed");
                }
                card.blocks[block] = Arrays.copyOfRange(data, 2, 18);
                return new byte[0];
            default:
                throw new IOException("Transceive failed");
        }
    }
}
