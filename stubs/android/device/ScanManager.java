/*
 * Stand-in for the Urovo terminal's scanner device (android.device.ScanManager of its firmware,
 * not published in a registry). It keeps the device's state as the firmware would: scanner open or
 * closed, trigger locked or not, the enabled symbologies and the output parameters,
 * of which parameter 7 is the id of the scan engine. The state is the device's, shared by every
 * instance. Only the members that UrovoBarcode calls are here.
 */
package android.device;

import android.device.scanner.configuration.Symbology;

import java.util.EnumSet;
import java.util.Set;

public class ScanManager {
    /** Output parameter that reports the scan engine's id; 6 is an engine that reports code ids. */
    private static final int ENGINE_ID = 7;

    private static boolean open = true;
    private static boolean triggerLocked;
    private static final Set<Symbology> enabled = EnumSet.allOf(Symbology.class);
    private static final int[] parameters = new int[16];

    static {
        parameters[ENGINE_ID] = 6;
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = false;
        return true;
    }

    public boolean getScannerState() {
        return open;
    }

    public boolean stopDecode() {
        return open;
    }

    public boolean lockTrigger() {
        triggerLocked = true;
        return true;
    }

    public boolean unlockTrigger() {
        triggerLocked = false;
        return true;
    }

    public boolean getTriggerLockState() {
        return triggerLocked;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }

    public int getOutputParameter(int index) {
        return parameters[index];
    }

    public void enableSymbology(Symbology symbology, boolean enable) {
        if (enable)
            enabled.add(symbology);
        else
            enabled.remove(symbology);
    }

    public boolean isSymbologyEnabled(Symbology symbology) {
        return enabled.contains(symbology);
    }
}
