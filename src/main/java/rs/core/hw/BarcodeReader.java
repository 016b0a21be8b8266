/*
 * Base for the vendor scanner classes: each keeps the context it was built with, and each decoded
 * barcode passed to fire() leaves the process as an ACTION_BARCODE broadcast; start, stop, enable
 * and release are left to each vendor class.
 */
package rs.core.hw;

import android.content.Context;
import android.content.Intent;

import rs.core.Utils;

public abstract class BarcodeReader {
    protected Context _context;

    public BarcodeReader(Context context) {
        _context = context;
    }

    /** Hands a scanned barcode on to the core's clients. */
    protected void fire(Barcode barcode) {
        // The type code rides as an int extra, 0 for an unknown symbology, beside the decoded
        // text.
        _context.sendBroadcast(new Intent(Utils.ACTION_BARCODE)
                .putExtra(Utils.EXTRA_TYPE, barcode.type)
                .putExtra(Utils.EXTRA_TEXT, barcode.text));
    }

    public abstract String id();

    public abstract boolean isAvailable();

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enable);

    public abstract boolean isSymbologyEnabled(Barcode.BarcodeTypes type);

    public abstract void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean enable);

    public abstract void showSettings();

    public abstract void releaseScanner();

    public abstract void startScan();

    public abstract void stopScan();
}
