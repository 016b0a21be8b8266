package rs.core.hw.urovo;

import java.util.HashMap;
import java.util.Map;

import rs.core.hw.Barcode.BarcodeTypes;

/** Maps what a scan engine reports of a barcode's symbology to the type code of a Barcode. */
public class DeviceCode {
    /** Engine id of Zebra's DataWedge, whose label types are keyed by the label string's hashCode(). */
    public static final int DATAWEDGE = 13;

    private static final String LABELS = "QRCODE EAN13 EAN8 CODE39 CODE93 CODE128 PDF417 I2OF5 UPCA UPCE0"
            + " DATAMATRIX MAXICODE MSI EAN128 GS1-DATABAR-EXP GS1-DATABAR-LIM MICROPDF AZTEC";
    /** Symbology id bytes of the Urovo engines, in the order of BarcodeTypes. */
    private static final String CODE_IDS = "sdDbijrecEwxgI}{Rz";

    private static final DeviceCode DATAWEDGE_CODES = new DeviceCode();
    private static final DeviceCode ENGINE_CODES = new DeviceCode();

    static {
        String[] labels = LABELS.split(" ");
        for (BarcodeTypes t : BarcodeTypes.values()) {
            DATAWEDGE_CODES.codes.put(("LABEL-TYPE-" + labels[t.ordinal()]).hashCode(), t);
            ENGINE_CODES.codes.put((int) CODE_IDS.charAt(t.ordinal()), t);
        }
    }

    private final Map<Integer, BarcodeTypes> codes = new HashMap<>();

    /** The table of an engine, or null where no engine answered (an id below 1). */
    public static DeviceCode getDecoder(int engine) {
        if (engine == DATAWEDGE)
            return DATAWEDGE_CODES;
        return engine > 0 ? ENGINE_CODES : null;
    }

    /** The type code of a reported symbology, 0 when it is unknown. */
    public int getCode(int key) {
        BarcodeTypes type = codes.get(key);
        return type == null ? 0 : type.ordinal() + 1;
    }
}
