/*
 * Connects a ScanManager-driven scanner to the BarcodeReader base class and also applies device
 * settings dropped as files on external storage. Decoded scans arrive as broadcast intents, are
 * rebuilt into Barcode objects (typed through DECODER when one was found) and passed to fire. The
 * enabled state is persisted in default shared preferences and restored in the constructor, which
 * also registers the receiver and starts a background thread. That thread polls external storage
 * for two XML files. One triggers an import broadcast, and the other is parsed tag by tag into
 * SuperUser calls; each file is deleted once handled.
 */
package rs.core.hw.urovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.device.scanner.configuration.Symbology;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;
import rs.core.ui.SuperUser;

public class UrovoBarcode extends BarcodeReader {

    /**
     * Gates the receiver, so scans are dropped while it is false, and mirrors the stored
     * preference; it changes only when setEnabled gets through its hardware calls.
     */
    private boolean _isOn;
    private SharedPreferences _sp;
    /**
     * Stays null if factory creation fails in the constructor; parseSettings then fails inside its
     * own catch, and the file is still deleted by the polling loop.
     */
    private XmlPullParserFactory xmlFactory;
    /**
     * Sent by the polling thread whenever scanner_property.xml is present; whatever consumes this
     * action is outside this class.
     */
    private static final String ACTION_IMPORT_CONFIG = "action.IMPORT_SCANNER_CONFIG";

    /**
     * Both files are resolved lazily on the polling thread, at the root of external storage.
     */
    private File configureFile;
    private File scannerSettingsFile;

    /**
     * Registered for android.intent.ACTION_DECODE_DATA in the constructor and unregistered in
     * releaseScanner.
     */
    private BroadcastReceiver UROVO_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!_isOn) return;
            RSCoreLog.d("Sending to core");
            final byte[] bytes = intent.getByteArrayExtra("barcode");
            // Example: a 20-byte array with length 13 yields a string of the first 13 bytes; a
            // missing length gives 0, an empty string and an early return.
            final int len = intent.getIntExtra("length", 0);
            final byte type = intent.getByteExtra("barcodeType", (byte) 0);
            final String barcode = new String(bytes, 0, len);
            if (barcode.isEmpty()) return;
            // DECODER is null when the engine lookup failed, and then every barcode is reported
            // with type 0.
            if (DECODER != null)
                fire(new Barcode(DECODER.getCode(type), barcode));
            else
                fire(new Barcode(0, barcode));
        }
    };

    /**
     * Set once, by getEngineModule, during construction.
     */
    private DeviceCode DECODER;

    /**
     * Translates the shared enum to a ScanManager Symbology constant and asks the device; a null
     * type, no scanner or an enum value not listed all give false.
     */
    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {

        if (type == null)
            return false;
        if (_scaner == null)
            return false;

        switch (type) {
            case qr:
                return _scaner.isSymbologyEnabled(Symbology.QRCODE);

            case ean13:
                return _scaner.isSymbologyEnabled(Symbology.EAN13);

            case ean8:
                return _scaner.isSymbologyEnabled(Symbology.EAN8);

            case code39:
                return _scaner.isSymbologyEnabled(Symbology.CODE39);

            case code93:
                return _scaner.isSymbologyEnabled(Symbology.CODE93);

            case code128:
                return _scaner.isSymbologyEnabled(Symbology.CODE128);

            case pdf417:
                return _scaner.isSymbologyEnabled(Symbology.PDF417);

            case interleaved2of5:
                return _scaner.isSymbologyEnabled(Symbology.INTERLEAVED25);

            case upca:
                return _scaner.isSymbologyEnabled(Symbology.UPCA);

            case upce:
                return _scaner.isSymbologyEnabled(Symbology.UPCE);

            case datamatrix:
                return _scaner.isSymbologyEnabled(Symbology.DATAMATRIX);

            case maxicode:
                return _scaner.isSymbologyEnabled(Symbology.MAXICODE);

            case msi:
                return _scaner.isSymbologyEnabled(Symbology.MSI);

            case gs128:
                return _scaner.isSymbologyEnabled(Symbology.GS1_128);

            case gs1Expanded:
                return _scaner.isSymbologyEnabled(Symbology.GS1_EXP);

            case gs1Limited:
                return _scaner.isSymbologyEnabled(Symbology.GS1_LIMIT);

            case micropdf417:
                return _scaner.isSymbologyEnabled(Symbology.MICROPDF417);

            case azcode:
                return _scaner.isSymbologyEnabled(Symbology.AZTEC);
        }
        // Reached by enum values that have no Symbology counterpart here.
        return false;
    }

    /**
     * Uses the same enum-to-Symbology mapping as isSymbologyEnabled, so a type added to one switch
     * must be added to the other; unlisted types are ignored silently.
     */
    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean enable) {
        if (type == null)
            return;
        if (_scaner == null)
            return;

        switch (type) {
            case qr:
                _scaner.enableSymbology(Symbology.QRCODE, enable);
                break;

            case ean13:
                _scaner.enableSymbology(Symbology.EAN13, enable);
                break;

            case ean8:
                _scaner.enableSymbology(Symbology.EAN8, enable);
                break;

            case code39:
                _scaner.enableSymbology(Symbology.CODE39, enable);
                break;

            case code93:
                _scaner.enableSymbology(Symbology.CODE93, enable);
                break;

            case code128:
                _scaner.enableSymbology(Symbology.CODE128, enable);
                break;

            case pdf417:
                _scaner.enableSymbology(Symbology.PDF417, enable);
                break;

            case interleaved2of5:
                _scaner.enableSymbology(Symbology.INTERLEAVED25, enable);
                break;

            case upca:
                _scaner.enableSymbology(Symbology.UPCA, enable);
                break;

            case upce:
                _scaner.enableSymbology(Symbology.UPCE, enable);
                break;

            case datamatrix:
                _scaner.enableSymbology(Symbology.DATAMATRIX, enable);
                break;

            case maxicode:
                _scaner.enableSymbology(Symbology.MAXICODE, enable);
                break;

            case msi:
                _scaner.enableSymbology(Symbology.MSI, enable);
                break;

            case gs128:
                _scaner.enableSymbology(Symbology.GS1_128, enable);
                break;

            case gs1Expanded:
                _scaner.enableSymbology(Symbology.GS1_EXP, enable);
                break;

            case gs1Limited:
                _scaner.enableSymbology(Symbology.GS1_LIMIT, enable);
                break;

            case micropdf417:
                _scaner.enableSymbology(Symbology.MICROPDF417, enable);
                break;

            case azcode:
                _scaner.enableSymbology(Symbology.AZTEC, enable);
                break;
        }
    }

    /**
     * As a field initializer this runs after super(context) but before the constructor body, so
     * getEngineModule and setEnabled can already use it.
     */
    private ScanManager _scaner = new ScanManager();

    /**
     * Order matters here: DECODER is resolved before the receiver is registered, so the first
     * scans are typed, and the XML factory exists before the polling thread may call
     * parseSettings.
     */
    public UrovoBarcode(Context context) {
        super(context);
        try {
            this.xmlFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        getEngineModule();
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The first run defaults to enabled; the key is the fully qualified class name plus ".ON",
        // the same key setEnabled writes.
        boolean _isOn = _sp.getBoolean(getClass().getName() + ".ON", true);
        // The field is assigned before setEnabled runs, so isEnabled reports the stored value even
        // if setEnabled throws and swallows the exception.
        setEnabled(this._isOn = _isOn);
        RSCoreLog.d("Urovo scaner initialized state is " + _isOn);
        context.registerReceiver(UROVO_RECEIVER, new IntentFilter("android.intent.ACTION_DECODE_DATA"));
        // Starts the polling thread, which keeps running until one of its calls throws.
        applySettingsFromFile();
    }

    private void getEngineModule() {
        try {
            // Any exception here, such as when no scanner service exists, leaves DECODER null, and
            // the receiver falls back to type 0.
            int engineID = _scaner.getOutputParameter(7);
            DECODER = DeviceCode.getDecoder(engineID);
        } catch (Exception e) {
            // Ok, there is no scanner
        }
    }

    @Override
    public void releaseScanner() {
        // Only stops barcode delivery; the trigger lock, the scanner streams and the stored
        // enabled flag are left as they are.
        _context.unregisterReceiver(UROVO_RECEIVER);
    }

    @Override
    public boolean isEnabled() {
        return this._isOn;
    }

    @Override
    public void setEnabled(boolean enable) {
        try {
            // Below API 19 enabling fully opens or closes the scanner and switches output mode;
            // from API 19 on, only the trigger lock is toggled.
            if (Build.VERSION.SDK_INT < 19) {
                if (enable) {
                    // Create scanner streams
                    _scaner.openScanner();
                    // Unlocking the button
                    _scaner.unlockTrigger();
                    // Switch the scanner to returnMode
                    _scaner.switchOutputMode(0);
                } else {
                    // Stop scanning
                    _scaner.stopDecode();
                    // Release Scanner streams
                    _scaner.closeScanner();
                    // Lock the button
                    _scaner.lockTrigger();
                }
            } else {
                if (enable) {
                    _scaner.unlockTrigger();
                } else {
                    _scaner.lockTrigger();
                }
            }
            Log.d("RSCore", "Requerst " + enable + " Scaner " + _scaner.getScannerState() + " button " + _scaner.getTriggerLockState());
            // Reached only if every hardware call succeeded; on an exception the field and the
            // preference both keep their previous values.
            this._isOn = enable;
            // commit writes synchronously, so the value survives even if the process dies right
            // after.
            _sp.edit().putBoolean(getClass().getName() + ".ON", this._isOn).commit();
        } catch (Exception exp) {
        }
    }

    @Override
    public void showSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required because _context may not be an Activity.
        _context.startActivity(new Intent("android.intent.action.SCANNER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public String id() {
        return "Urovo";
    }

    @Override
    public boolean isAvailable() {
        // Reports true whether or not a scanner engine was found.
        return true;
    }

    /**
     * Scanning is driven by the hardware trigger, and results arrive through UROVO_RECEIVER, so
     * startScan and stopScan have nothing to do.
     */
    @Override
    public void startScan() {
    }

    @Override
    public void stopScan() {
    }

    //region Device Configuration
    private void applySettingsFromFile() {
        // Runs off the main thread because it sleeps and does file and SuperUser work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (scannerSettingsFile == null) {
                        scannerSettingsFile = new File(Environment.getExternalStorageDirectory(), "scanner_property.xml");
                    }
                    if (configureFile == null) {
                        configureFile = new File(Environment.getExternalStorageDirectory(), "device_config.xml");
                    }
                    // Each pass checks both files and then waits 5 seconds; a pass that handles
                    // both files takes about 15 seconds.
                    while (true) {
                        if (scannerSettingsFile.exists()) {
                            // The broadcast is sent twice, and the thread then waits 5 seconds
                            // before deleting, so the importer has time to read the file.
                            _context.sendBroadcast(new Intent(ACTION_IMPORT_CONFIG));
                            _context.sendBroadcast(new Intent(ACTION_IMPORT_CONFIG));
                            Thread.sleep(5000);
                            scannerSettingsFile.delete();
                        }
                        if (configureFile.exists()) {
                            // The file is deleted after parsing so it is applied only once;
                            // parseSettings catches its own exceptions, so a broken file is
                            // deleted too.
                            parseSettings(configureFile);
                            configureFile.delete();
                            Thread.sleep(5000);
                        }
                        Thread.sleep(5000);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends the loop for good;
                    // files placed later are not picked up.
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Walks the pull-parser events and acts only on START_TAG events with a known name; unknown
     * tags, text and end tags are skipped. Most attributes are read by position, not by name, so
     * their order in the file matters.
     */
    private void parseSettings(File file) {
        try {
            String eventName;
            XmlPullParser parser = xmlFactory.newPullParser();
            FileInputStream inputStream = new FileInputStream(file);
            parser.setInput(new InputStreamReader(inputStream));
            // One SuperUser with a fresh ScriptResult serves every tag in the file.
            SuperUser superUser = new SuperUser(_context, new ScriptResult());
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, which skips them before the event
                // type is checked.
                eventName = parser.getName();
                if (eventName != null) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        switch (eventName) {
                            case "grantPermissionApp":
                                Log.e("ZZ", "1");
                                superUser.setPermissionsApp(parser.getAttributeValue(0));
                                break;
                            case "downloadFile":
                                Log.e("ZZ", "2");
                                // Only 2 or 3 attributes trigger a download; any other count does
                                // nothing.
                                if (parser.getAttributeCount() == 2)
                                    superUser.downloadFile(parser.getAttributeValue(0), parser.getAttributeValue(1));
                                else if (parser.getAttributeCount() == 3)
                                    superUser.downloadFile(parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(2));
                                break;
                            case "clearBluetoothList":
                                Log.e("ZZ", "3");
                                superUser.clearBluetoothList();
                                break;
                            case "pairDevice":
                                Log.e("ZZ", "4");
                                superUser.connectBTDevice(parser.getAttributeValue(0), parser.getAttributeValue(1));
                                break;
                            case "installPackage":
                                Log.e("ZZ", "5");
                                superUser.installPackage(parser.getAttributeValue(0));
                                break;
                            case "deletePackage":
                                Log.e("ZZ", "6");
                                superUser.deletePackage(parser.getAttributeValue(0));
                                break;
                            case "brightness":
                                Log.e("ZZ", "7");
                                // One attribute sets a single brightness value, and any other
                                // count reads the first two.
                                if (parser.getAttributeCount() == 1) {
                                    superUser.setBrightness(Integer.parseInt(parser.getAttributeValue(0)));
                                } else {
                                    superUser.setBrightness(Integer.parseInt(parser.getAttributeValue(0)),
                                            Integer.parseInt(parser.getAttributeValue(1)));
                                }
                                break;
                            case "sleepMode":
                                Log.e("ZZ", "8");
                                superUser.setSleepMode(Integer.parseInt(parser.getAttributeValue(0)));
                                break;
                            case "statusBar":
                                Log.e("ZZ", "9");
                                superUser.enableStatusBar(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "time":
                                Log.e("ZZ", "10");
                                if (parser.getAttributeCount() == 2) {
                                    // Two attributes: either a manual time with zone or the network flags
                                    if (parser.getAttributeName(0).equals("time") && parser.getAttributeName(1).equals("timeZone")) {
                                        superUser.setTime(Long.parseLong(parser.getAttributeValue(0)), parser.getAttributeValue(1));
                                    } else if (parser.getAttributeName(0).equals("networkTime") && parser.getAttributeName(1).equals("networkZone")) {
                                        superUser.setTime(Boolean.parseBoolean(parser.getAttributeValue(0)), Boolean.parseBoolean(parser.getAttributeValue(1)));
                                    }
                                } else if (parser.getAttributeCount() == 4) {
                                    // With four attributes the order is fixed (time, zone,
                                    // networkTime, networkZone); the manual time is applied first
                                    // and then the network flags.
                                    long timeMillis = Long.parseLong(parser.getAttributeValue(0));
                                    String timeZone = parser.getAttributeValue(1);
                                    boolean networkTime = Boolean.parseBoolean(parser.getAttributeValue(2));
                                    boolean networkZone = Boolean.parseBoolean(parser.getAttributeValue(3));
                                    superUser.setTime(timeMillis, timeZone);
                                    superUser.setTime(networkTime, networkZone);
                                }
                                break;
                            case "volumeMode":
                                Log.e("ZZ", "11");
                                superUser.setVolume(Integer.parseInt(parser.getAttributeValue(0)), Integer.parseInt(parser.getAttributeValue(1)));
                                break;
                            case "language":
                                Log.e("ZZ", "12");
                                superUser.setLanguage(parser.getAttributeValue(0));
                                break;
                            case "location":
                                Log.e("ZZ", "13");
                                superUser.enableLocation(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "wifi":
                                Log.e("ZZ", "14");
                                superUser.setWifiState(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "wifiPolicy":
                                Log.e("ZZ", "15");
                                superUser.setWifiSleepPolicy(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "addWifi":
                                Log.e("ZZ", "16");
                                String ssid = parser.getAttributeValue(0);
                                String password = parser.getAttributeValue(1);
                                // Example: attributes ssid, pass, "true" give hidden = true; with
                                // only two attributes the && short-circuits and index 2 is never
                                // read.
                                boolean hidden = parser.getAttributeCount() > 2 && Boolean.parseBoolean(parser.getAttributeValue(2));
                                if (parser.getAttributeCount() == 2)
                                    superUser.setWifiNetwork(ssid, password);
                                else if (parser.getAttributeCount() == 3) {
                                    superUser.setWifiNetwork(ssid, password, hidden);
                                } else if (parser.getAttributeCount() == 4) {
                                    // With four attributes the fourth is eth0Mode and the third is
                                    // hidden, and they are passed to this overload in a different
                                    // order.
                                    String eth0Mode = parser.getAttributeValue(3);
                                    superUser.setWifiNetwork(ssid, hidden, eth0Mode, password);
                                }
                                break;
                            case "clearWifiList":
                                Log.e("ZZ", "17");
                                // Boolean.parseBoolean accepts only "true", ignoring case, so any
                                // other value leaves the list untouched.
                                if (Boolean.parseBoolean(parser.getAttributeValue(0)))
                                    superUser.clearWifiList();
                                break;
                            case "bluetooth":
                                Log.e("ZZ", "18");
                                superUser.setBluetoothState(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "nfc":
                                Log.e("ZZ", "19");
                                superUser.setNFCState(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "airplane":
                                Log.e("ZZ", "20");
                                superUser.setAirplaneMode(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "autoScreenRotation":
                                Log.e("ZZ", "21");
                                superUser.setAutoRotateScreen(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "ntpServer":
                                Log.e("ZZ", "22");
                                superUser.setNTPServer(parser.getAttributeValue(0));
                                break;
                            case "gsm":
                                Log.e("ZZ", "23");
                                superUser.setStateMobileNetwork(Boolean.parseBoolean(parser.getAttributeValue(0)));
                                break;
                            case "rscorePassword":
                                Log.e("ZZ", "24");
                                // Four attributes set both secrets in order; with two, the first
                                // attribute's name picks which one is set, and any other name or
                                // count does nothing.
                                if (parser.getAttributeCount() == 4) {
                                    superUser.setSettingsPassword(parser.getAttributeValue(0), parser.getAttributeValue(1));
                                    superUser.setMasterKey(parser.getAttributeValue(2), parser.getAttributeValue(3));
                                } else if (parser.getAttributeCount() == 2)
                                    if (parser.getAttributeName(0).equals("oldScanKey")) {
                                        superUser.setSettingsPassword(parser.getAttributeValue(0), parser.getAttributeValue(1));
                                    } else if (parser.getAttributeName(0).equals("oldMasterKey"))
                                        superUser.setMasterKey(parser.getAttributeValue(0), parser.getAttributeValue(1));
                                break;
                        }
                    }
                }
                // Advancing must stay at the end of the loop body, or the same event would be
                // handled forever.
                parser.next();
            }
            Log.e("ZZ", "BREAK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion
}
