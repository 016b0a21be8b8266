/*
 * Stand-in for the symbology list of the Urovo terminal's scanner API (not published in a
 * registry): the symbologies that rs.core.hw.urovo.UrovoBarcode switches.
 */
package android.device.scanner.configuration;

public enum Symbology {
    QRCODE, EAN13, EAN8, CODE39, CODE93, CODE128, PDF417, INTERLEAVED25, UPCA, UPCE,
    DATAMATRIX, MAXICODE, MSI, GS1_128, GS1_EXP, GS1_LIMIT, MICROPDF417, AZTEC
}
