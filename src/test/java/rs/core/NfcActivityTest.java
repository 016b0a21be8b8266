/*
 * Drives NfcActivity through Robolectric with NfcCard tags and checks what reaches other apps. A
 * tag read without a map gives an ACTION_NFC broadcast, and a write gives one ACTION_NFC_WRITTEN
 * broadcast with a null or non-null error. A card whose id differs from the map gives nothing at
 * all. Maps come from the activity's start intent or, in the last test, from the map queued in a
 * started CoreService.
 */
package rs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;


import java.util.List;

import nfc.NfcCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import rs.core.ui.NfcActivity;

/** NfcActivity bound to the real CoreService, with cards from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {
    /**
     * Its hex dump "11223344" equals the tag id in MIFARE_MAP, so writes target this card.
     */
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] UID_V = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6};
    /**
     * Sector 1 carries key 1 to 6 (0x06 is 6), matching KEY, and its block 0 gets the three bytes
     * 10, 11, 12; sector 2, block 1 gets a full 16 bytes ending in 0xFF.
     */
    private static final String MIFARE_MAP = "<tag id=\"11223344\">"
            + "<sector id=\"1\"><key>1,2,3,4,5,0x06</key><block id=\"0\">0x0A,0x0B,12</block></sector>"
            + "<sector id=\"2\"><block id=\"1\">0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,0xFF</block></sector></tag>";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void terminalHasNfc() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A non-null map travels as WRITE_MAP; idling after setup() runs what creation posted before
     * the first tap.
     */
    private ActivityController<NfcActivity> open(String map) {
        Intent intent = new Intent(app, NfcActivity.class);
        if (map != null)
            intent.putExtra(NfcActivity.WRITE_MAP, map);
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void tap(ActivityController<NfcActivity> controller, Tag tag) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle();
    }

    /**
     * Returns the error extra of the single ACTION_NFC_WRITTEN broadcast, null for a successful
     * write, and checks that the activity is finishing afterwards.
     */
    private String writeError(ActivityController<NfcActivity> controller, Tag tag) {
        tap(controller, tag);
        List<Intent> done = Broadcasts.sent(Utils.ACTION_NFC_WRITTEN);
        assertEquals(1, done.size());
        assertTrue(controller.get().isFinishing());
        return done.get(0).getStringExtra(Utils.EXTRA_ERROR);
    }

    @Test
    public void tagWithoutMapIsHandedOnByTheCore() {
        ActivityController<NfcActivity> controller = open(null);
        Tag tag = NfcCard.mifareClassic1k(UID, KEY).tag();
        tap(controller, tag);

        List<Intent> read = Broadcasts.sent(Utils.ACTION_NFC);
        assertEquals(1, read.size());
        assertEquals("11223344", read.get(0).getStringExtra(Utils.EXTRA_ID));
        assertSame(tag, read.get(0).getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mifareWriteAuthenticatesAndLaysShortDataOverTheBlock() {
        NfcCard card = NfcCard.mifareClassic1k(UID, KEY);
        // Byte 15 of block 4 is set so the test can see that a three-byte write leaves the rest of
        // the block as it was.
        card.block(4)[15] = 0x77;
        ActivityController<NfcActivity> controller = open(MIFARE_MAP);

        assertNull(writeError(controller, card.tag()));
        // Mifare Classic 1K has four blocks per sector, so sector 1 block 0 is block 4, and sector
        // 2 block 1 is block 9 (2 * 4 + 1).
        assertArrayEquals(new byte[]{10, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x77}, card.block(4));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, (byte) 0xFF}, card.block(9));
        assertEquals("11223344", Broadcasts.sent(Utils.ACTION_NFC_WRITTEN).get(0).getStringExtra(Utils.EXTRA_ID));
        assertEquals(app.getString(R.string.nfc_wrote), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectorWithAnotherKeyIsAWriteError() {
        NfcCard card = NfcCard.mifareClassic1k(UID, new byte[]{9, 9, 9, 9, 9, 9});
        assertNotNull(writeError(open(MIFARE_MAP), card.tag()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagTappedBeforeTheCoreConnectsIsHandedOnOnceItDoes() {
        // Built without setup() or idle(), so the tap comes before the core connection is
        // delivered; the idle inside tap() must still yield one ACTION_NFC broadcast.
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).create().start().resume();
        tap(controller, NfcCard.nfcA(UID).tag());
        assertEquals(1, Broadcasts.sent(Utils.ACTION_NFC).size());
    }

    @Test
    public void cardWithAnotherIdIsIgnored() {
        NfcCard card = NfcCard.mifareClassic1k(new byte[]{0x55, 0x66, 0x77, 0x11}, KEY);
        ActivityController<NfcActivity> controller = open(MIFARE_MAP);
        tap(controller, card.tag());

        assertArrayEquals(new byte[16], card.block(4));
        assertTrue(Broadcasts.sent(Utils.ACTION_NFC_WRITTEN).isEmpty());
        assertTrue(Broadcasts.sent(Utils.ACTION_NFC).isEmpty());
    }

    @Test
    public void iso15693WritesBlockZeroOfEachSector() {
        NfcCard card = NfcCard.iso15693(UID_V, 8);
        // For ISO 15693 the sector id is the block number written: sectors 2 and 5 land in blocks
        // 2 and 5, and the single byte 0x0F is padded to 15, 0, 0, 0.
        ActivityController<NfcActivity> controller = open("<tag><sector id=\"2\"><block id=\"0\">1,2,3,4</block></sector>"
                + "<sector id=\"5\"><block id=\"0\">0x0F</block></sector></tag>");

        assertNull(writeError(controller, card.tag()));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, card.block(2));
        assertArrayEquals(new byte[]{15, 0, 0, 0}, card.block(5));
    }

    @Test
    public void iso15693ErrorCodeIsTheWriteError() {
        ActivityController<NfcActivity> controller = open("<tag><sector id=\"9\"><block id=\"0\">1</block></sector></tag>");
        // Writing sector 9 on this card yields error code 1, which reaches the broadcast as this
        // text.
        assertEquals("Ошибка записи. Код 1", writeError(controller, NfcCard.iso15693(UID_V, 8).tag()));
    }

    @Test
    public void unsupportedCardIsReported() {
        ActivityController<NfcActivity> controller = open("<tag><sector id=\"1\"><block id=\"0\">1</block></sector></tag>");
        // A plain NfcA tag given a map reports the card_not_supported string as its error.
        assertEquals(app.getString(R.string.card_not_supported), writeError(controller, NfcCard.nfcA(UID).tag()));
    }

    @Test
    public void mapQueuedInTheCoreIsWrittenThenForgotten() {
        // the host's part: a client's startService reaches the running core, which the activity binds
        Intent queue = new Intent(Utils.CORE_SERVICE_INTENT).putExtra(NfcActivity.WRITE_MAP, MIFARE_MAP);
        // startCommand runs onStartCommand, which queues the map in the core.
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class, queue).create().startCommand(0, 1);
        // Routes the activity's bind of the CORE_SERVICE_INTENT component to this core's binder,
        // so both share writeMap.
        shadowOf(app).setComponentNameAndServiceForBindService(queue.getComponent(), core.get().onBind(queue));
        ActivityController<NfcActivity> controller = open(null);
        NfcCard card = NfcCard.mifareClassic1k(UID, KEY);

        assertNull(writeError(controller, card.tag()));
        assertEquals(10, card.block(4)[0]);

        // The write cleared the core's map through nfcWriteDone, so a fresh activity reads the
        // tag; this is the first ACTION_NFC of the test.
        tap(open(null), card.tag());
        assertEquals(1, Broadcasts.sent(Utils.ACTION_NFC).size());
    }
}
