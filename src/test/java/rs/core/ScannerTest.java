/*
 * Checks how the core builds and drives its barcode reader on a Urovo and on a Zebra terminal. The
 * helper core sets the manufacturer and then creates a fresh CoreService, so a second call shows
 * what a new service reads back from remembered state. The helpers urovoScan and zebraScan send
 * the intent each terminal sends on a scan. Assertions read the intents the reader broadcast
 * through Broadcasts.sent.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.device.ScanManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import rs.core.hw.Barcode.BarcodeTypes;
import rs.core.hw.BarcodeReader;

/** The readers as the core creates them on a Urovo and a Zebra terminal. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Commands to DataWedge go out under this action; the Zebra tests read them back by it.
     */
    private static final String DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The manufacturer must be set before the service is created, because the core picks the
     * reader for the maker when it is created.
     */
    private static BarcodeReader core(String maker) {
        ShadowBuild.setManufacturer(maker);
        return Robolectric.buildService(CoreService.class).create().get().reader;
    }

    /**
     * Idling the main looper runs the receivers before the assertions look at what they broadcast.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This throws if no DataWedge command has been sent yet; an intent without the enable extra
     * reads as false.
     */
    private static boolean lastEnableCommand() {
        List<Intent> commands = Broadcasts.sent(DATAWEDGE);
        return commands.get(commands.size() - 1).getBooleanExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", false);
    }

    /**
     * The length extra lets the reader cut the raw bytes short. The test below expects
     * "4600000000001 tail" with length 13 to give "4600000000001", and this type byte to give
     * ean13.
     */
    private void urovoScan(String data, int length) {
        send(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", data.getBytes())
                .putExtra("length", length).putExtra("barcodeType", (byte) 'd'));
    }

    private void zebraScan(String data, String label) {
        send(new Intent("com.dwbasicintent1.ACTION").putExtra("com.symbol.datawedge.data_string", data)
                .putExtra("com.symbol.datawedge.label_type", label));
    }

    /**
     * The type travels as the enum ordinal plus one, with 0 for an unknown type (null here). A
     * missing extra reads as -1, so a barcode intent without a type fails.
     */
    private void assertBarcode(Intent intent, BarcodeTypes type, String text) {
        assertEquals(type == null ? 0 : type.ordinal() + 1, intent.getIntExtra(Utils.EXTRA_TYPE, -1));
        assertEquals(text, intent.getStringExtra(Utils.EXTRA_TEXT));
    }

    @Test
    public void urovoScanIsHandedOnWhileTheScannerIsOn() {
        BarcodeReader reader = core("Urovo");
        urovoScan("4600000000001 tail", 13);
        // An empty scan of length 0 must broadcast nothing.
        urovoScan("", 0);
        reader.setEnabled(false);
        // A scan after disabling is dropped, so only the first scan counts.
        urovoScan("4600000000002", 13);

        List<Intent> barcodes = Broadcasts.sent(Utils.ACTION_BARCODE);
        assertEquals(1, barcodes.size());
        assertBarcode(barcodes.get(0), BarcodeTypes.ean13, "4600000000001");
    }

    @Test
    public void urovoControlReachesTheScannerAndIsRemembered() {
        BarcodeReader reader = core("Urovo");
        reader.setEnabled(false);
        // Disabling locks the trigger. ScanManager keeps its state in static fields, so a new
        // instance sees the lock.
        assertTrue(new ScanManager().getTriggerLockState());
        // A new core reads the disabled state back from the device.
        assertFalse(core("Urovo").isEnabled());

        reader.setSymbologyEnabled(BarcodeTypes.pdf417, false);
        assertFalse(reader.isSymbologyEnabled(BarcodeTypes.pdf417));
        reader.setSymbologyEnabled(BarcodeTypes.pdf417, true);
        assertTrue(reader.isSymbologyEnabled(BarcodeTypes.pdf417));

        reader.showSettings();
        assertEquals("android.intent.action.SCANNER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void zebraProfileIsCreatedOnceAndEnableIsRemembered() {
        // The second core must not send the profile configuration again, so exactly one SET_CONFIG
        // command is expected.
        BarcodeReader reader = core("Zebra Technologies");
        core("Zebra Technologies");
        int profiles = 0;
        for (Intent intent : Broadcasts.sent(DATAWEDGE)) {
            if (intent.hasExtra("com.symbol.datawedge.api.SET_CONFIG"))
                profiles++;
        }
        assertEquals(1, profiles);

        reader.setEnabled(false);
        assertFalse(lastEnableCommand());
        // A new Zebra core remembers the disabled state, although DataWedge is not asked for it.
        assertFalse(core("Zebra Technologies").isEnabled());
        reader.setEnabled(true);
        assertTrue(lastEnableCommand());
    }

    @Test
    public void zebraScanIsHandedOnWithTheLabelType() {
        core("Zebra Technologies");
        zebraScan("https://example.org", "LABEL-TYPE-QRCODE");
        // An unrecognised label still hands the text on, with type 0.
        zebraScan("123", "LABEL-TYPE-UNKNOWN");

        List<Intent> barcodes = Broadcasts.sent(Utils.ACTION_BARCODE);
        assertEquals(2, barcodes.size());
        assertBarcode(barcodes.get(0), BarcodeTypes.qr, "https://example.org");
        assertBarcode(barcodes.get(1), null, "123");
    }
}
