package rs.core.hw;

public class Barcode {
    public enum BarcodeTypes {
        qr, ean13, ean8, code39, code93, code128, pdf417, interleaved2of5, upca, upce,
        datamatrix, maxicode, msi, gs128, gs1Expanded, gs1Limited, micropdf417, azcode
    }

    /** The symbology's type code: its BarcodeTypes ordinal + 1, or 0 when unknown. */
    public final int type;
    public final String text;

    public Barcode(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
