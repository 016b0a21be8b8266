/*
 * Picks a barcode reader by device maker on create and releases it on destroy, and queues one NFC
 * write map from start intents carrying WRITE_MAP. Through the binder, NfcActivity reads that map,
 * reports plain taps as ACTION_NFC broadcasts, and reports finished writes as ACTION_NFC_WRITTEN;
 * a finished write also clears the map.
 */
package rs.core;

import android.app.Service;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.IBinder;

import rs.core.api.RSCoreLog;
import rs.core.hw.BarcodeReader;
import rs.core.hw.urovo.UrovoBarcode;
import rs.core.hw.zebra.ZebraBarcode;
import rs.core.ui.NfcActivity;

/** The core: owns the device's barcode reader and hands on what the readers and NfcActivity report. */
public class CoreService extends Service {
    BarcodeReader reader;
    /**
     * Volatile because binder calls can read and clear it off the main thread, while
     * onStartCommand sets it on the main thread.
     */
    private volatile String writeMap;

    private final CoreInterface.Stub binder = new CoreInterface.Stub() {
        @Override
        public String nfcWriteMap() {
            return writeMap;
        }

        @Override
        public void fireNfc(Tag tag) {
            sendBroadcast(new Intent(Utils.ACTION_NFC)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(Utils.EXTRA_ID, Utils.dump(tag.getId())));
        }

        @Override
        public void nfcWriteDone(String id, String error) {
            // Cleared before the broadcast, on success or error alike, so the next tap is handed
            // on as a read.
            writeMap = null;
            sendBroadcast(new Intent(Utils.ACTION_NFC_WRITTEN)
                    .putExtra(Utils.EXTRA_ID, id)
                    .putExtra(Utils.EXTRA_ERROR, error));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lower-cased, so "Zebra Technologies" matches "zebra"; other makers leave reader null.
        String maker = Build.MANUFACTURER.toLowerCase();
        if (maker.startsWith("urovo"))
            reader = new UrovoBarcode(this);
        else if (maker.startsWith("zebra"))
            reader = new ZebraBarcode(this);
        RSCoreLog.i("Barcode reader: " + (reader == null ? "none" : reader.id()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent; starts without the extra keep the queued map.
        if (intent != null && intent.hasExtra(NfcActivity.WRITE_MAP))
            writeMap = intent.getStringExtra(NfcActivity.WRITE_MAP);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (reader != null)
            reader.releaseScanner();
        super.onDestroy();
    }
}
