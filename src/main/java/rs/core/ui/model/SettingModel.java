/*
 * A mutable holder for a batch of device setting values: on/off flags, strings, int and String
 * arrays, and nested WifiModel, TimeModel and DownloadFile objects. Each field has one getter and
 * one setter that reads or replaces it directly, with no checks, no cross-field logic and no
 * required call order. Fields never set keep Java defaults (false, 0 or null), so a reader cannot
 * tell an explicit false or 0 from a value that was never given. Arrays and nested objects are
 * held by reference, so later changes through any outside reference to them show up here too.
 */
package rs.core.ui.model;

/**
 * There is no constructor beyond the default one, so a new instance starts with every flag false,
 * sleepMode 0, and every object, string and array null.
 */
public class SettingModel {
    /**
     * An unset boolean here reads as false, the same as one explicitly set to false, so these
     * flags cannot express "leave unchanged".
     */
    private boolean wifiState;
    private boolean wifiSleepPolicyState;
    /**
     * Stays null until setAddWifi is called, so readers of getAddWifi must handle null.
     */
    private WifiModel addWifi;
    /**
     * clearWifiList and addWifi are independent fields; nothing in this class orders or combines
     * them.
     */
    private boolean clearWifiList;
    private boolean bluetoothState;
    private boolean locationState;
    private boolean airplaneState;
    private boolean gsmState;
    private boolean accessibilityState;
    private boolean nfcState;
    /**
     * String fields such as ntpServer and language are stored as given, unchecked, and are null
     * when unset.
     */
    private String ntpServer;
    private String language;
    private boolean screenRotation;
    private TimeModel time;
    /**
     * No length or range is enforced for volumeMode or brightness; any int[], including null, is
     * accepted, and what each element means is left to whoever reads it.
     */
    private int[] volumeMode;
    private int[] brightness;
    /**
     * Being an int, an unset sleepMode reads as 0 and cannot be told apart from an explicit 0.
     */
    private int sleepMode;
    private boolean enableStatusBar;
    /**
     * masterKey and scanKey, like pairedDevice, are stored as the caller's own array object, not a
     * copy.
     */
    private String[] masterKey;
    private String[] scanKey;
    private boolean nightMode;
    private String[] pairedDevice;
    private boolean clearBluetoothList;
    private String installPackage;
    private String deletePackage;
    private String updateDevice;
    private DownloadFile downloadFile;
    private String grantPermissionApp;


    public String getGrantPermissionApp() {
        return grantPermissionApp;
    }
    public void setGrantPermissionApp(String grantPermissionApp) {
        this.grantPermissionApp = grantPermissionApp;
    }

    public DownloadFile getDownloadFile() {
        return downloadFile;
    }
    public void setDownloadFile(DownloadFile downloadFile) {
        this.downloadFile = downloadFile;
    }

    public boolean isClearBluetoothList() {
        return clearBluetoothList;
    }
    public void setClearBluetoothList(boolean clearBluetoothList) {
        this.clearBluetoothList = clearBluetoothList;
    }

    /**
     * Returns the stored array itself, so writing result[0] = "x" on the returned array also
     * changes pairedDevice in this object.
     */
    public String[] getPairedDevice() {
        return pairedDevice;
    }
    public void setPairedDevice(String[] pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public String getInstallPackage() {
        return installPackage;
    }
    public void setInstallPackage(String installPackage) {
        this.installPackage = installPackage;
    }

    public String getDeletePackage() {
        return deletePackage;
    }
    public void setDeletePackage(String deletePackage) {
        this.deletePackage = deletePackage;
    }

    public int[] getBrightness() {
        return brightness;
    }
    /**
     * Keeps the given reference; if the caller later edits that array, getBrightness returns the
     * edited values.
     */
    public void setBrightness(int[] brightness) {
        this.brightness = brightness;
    }

    public int getSleepMode() {
        return sleepMode;
    }
    public void setSleepMode(int sleepMode) {
        this.sleepMode = sleepMode;
    }

    public boolean isEnableStatusBar() {
        return enableStatusBar;
    }
    public void setEnableStatusBar(boolean enableStatusBar) {
        this.enableStatusBar = enableStatusBar;
    }

    public TimeModel getTime() {
        return time;
    }
    /**
     * Replaces the whole TimeModel at once; passing null clears it.
     */
    public void setTime(TimeModel time) {
        this.time = time;
    }

    public int[] getVolumeMode() {
        return volumeMode;
    }
    public void setVolumeMode(int[] volumeMode) {
        this.volumeMode = volumeMode;
    }

    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isLocationState() {
        return locationState;
    }
    public void setLocationState(boolean locationState) {
        this.locationState = locationState;
    }

    public boolean isWifiState() {
        return wifiState;
    }
    public void setWifiState(boolean wifiState) {
        this.wifiState = wifiState;
    }

    public boolean isWifiSleepPolicyState() {
        return wifiSleepPolicyState;
    }
    public void setWifiSleepPolicyState(boolean wifiSleepPolicyState) {
        this.wifiSleepPolicyState = wifiSleepPolicyState;
    }

    public WifiModel getAddWifi() {
        return addWifi;
    }
    public void setAddWifi(WifiModel addWifi) {
        this.addWifi = addWifi;
    }

    public boolean isClearWifiList() {
        return clearWifiList;
    }
    public void setClearWifiList(boolean clearWifiList) {
        this.clearWifiList = clearWifiList;
    }

    public boolean isBluetoothState() {
        return bluetoothState;
    }
    public void setBluetoothState(boolean bluetoothState) {
        this.bluetoothState = bluetoothState;
    }

    public boolean isNfcState() {
        return nfcState;
    }
    public void setNfcState(boolean nfcState) {
        this.nfcState = nfcState;
    }

    public boolean isAirplaneState() {
        return airplaneState;
    }
    public void setAirplaneState(boolean airplaneState) {
        this.airplaneState = airplaneState;
    }

    public boolean isScreenRotation() {
        return screenRotation;
    }
    public void setScreenRotation(boolean screenRotation) {
        this.screenRotation = screenRotation;
    }

    public String getNtpServer() {
        return ntpServer;
    }
    public void setNtpServer(String ntpServer) {
        this.ntpServer = ntpServer;
    }

    public boolean isGsmState() {
        return gsmState;
    }
    public void setGsmState(boolean gsmState) {
        this.gsmState = gsmState;
    }

    public boolean isNightMode() {
        return nightMode;
    }
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public String[] getScanKey() {
        return scanKey;
    }
    public void setScanKey(String[] scanKey) {
        this.scanKey = scanKey;
    }

    public String[] getMasterKey() {
        return masterKey;
    }
    public void setMasterKey(String[] masterKey) {
        this.masterKey = masterKey;
    }

    public boolean isAccessibilityState() {
        return accessibilityState;
    }
    public void setAccessibilityState(boolean accessibilityState) {
        this.accessibilityState = accessibilityState;
    }

    public String getUpdateDevice() {
        return updateDevice;
    }
    /**
     * Like the other String setters, accepts any value, null included, without checking it.
     */
    public void setUpdateDevice(String updateDevice) {
        this.updateDevice = updateDevice;
    }
}
