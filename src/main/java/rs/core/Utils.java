package rs.core;

import android.content.Intent;

public class Utils {
    public static final Intent CORE_SERVICE_INTENT = new Intent().setClassName("rs.core", "rs.core.CoreService");

    /** Broadcasts of the core: a scanned barcode, a tapped NFC tag and the result of a tag write. */
    public static final String ACTION_BARCODE = "rs.core.BARCODE";
    public static final String ACTION_NFC = "rs.core.NFC";
    public static final String ACTION_NFC_WRITTEN = "rs.core.NFC_WRITTEN";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ERROR = "error";

    public static String dump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
