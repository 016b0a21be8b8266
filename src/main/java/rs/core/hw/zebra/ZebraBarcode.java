/*
 * Connects the app to a Zebra DataWedge scanner service through broadcast intents rather than a
 * direct scanner API. The first time it is constructed it sends a DataWedge profile that routes
 * scans to this package as broadcasts with SCAN_ACTION. Each time it is constructed it restores
 * the saved on/off state, sends that state to DataWedge and registers a receiver. Each scan
 * broadcast becomes a Barcode passed to the base class's fire. The enabled flag lives both in
 * _isOn and in default shared preferences under this class name, and setEnabled keeps the two in
 * step.
 */
package rs.core.hw.zebra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;
import rs.core.hw.urovo.DeviceCode;

public class ZebraBarcode extends BarcodeReader {
    /**
     * Must match the intent_action written into the profile by createProfile; it is the only
     * action the receiver acts on.
     */
    private static final String SCAN_ACTION = "com.dwbasicintent1.ACTION";

    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
    private static final String SWITCH_SCANNER = "com.symbol.datawedge.api.SWITCH_SCANNER";

    private static final String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String BARCODE_STR_EXTRA = "com.symbol.datawedge.data_string";
    private static final String BARCODE_TYPE_EXTRA = "com.symbol.datawedge.label_type";
    private static final String BARCODE_SOURCE_EXTRA = "com.symbol.datawedge.source";

    private SharedPreferences _sp;
    private boolean _isOn;

    /**
     * Although registerReceivers subscribes to several actions, only SCAN_ACTION broadcasts
     * produce a barcode; result and other actions fall through without effect.
     */
    private BroadcastReceiver DecodeWedgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(SCAN_ACTION)) {
                String barcodeSrc = intent.getStringExtra(BARCODE_SOURCE_EXTRA);
                String barcodeStr = intent.getStringExtra(BARCODE_STR_EXTRA);
                String barcodeType = intent.getStringExtra(BARCODE_TYPE_EXTRA);

                RSCoreLog.d("TYPE: " + barcodeType);
                RSCoreLog.e("DATA: " + barcodeStr);

                // The symbology is resolved by passing the hash code of the DataWedge label-type
                // string to the DATAWEDGE decoder from DeviceCode, so that decoder's table must be
                // keyed by those hash codes.
                Barcode bc = new Barcode(DeviceCode.getDecoder(DeviceCode.DATAWEDGE).getCode(barcodeType.hashCode()), barcodeStr);
                fire(bc);
            }
        }
    };

    public ZebraBarcode(Context context) {
        super(context);

        // _sp must be set before setEnabled below, which writes the ON key through it.
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        _isOn = _sp.getBoolean(getClass().getName() + ".ON", true);
        // The SAVED key records that the profile broadcast was sent, so createProfile runs only
        // while that key is absent; commit writes it synchronously before setEnabled runs.
        if (!_sp.contains(getClass().getName() + ".SAVED")) {
            createProfile();
            _sp.edit().putBoolean(getClass().getName() + ".SAVED", true).commit();
        }
        // Re-sends the stored state to DataWedge so the service matches the preference after a
        // restart; the ON default of true makes a fresh install start enabled.
        setEnabled(_isOn);

        RSCoreLog.d("Zebra scaner initialized state is " + _isOn);
        // Registered last, after the profile and enable broadcasts have been sent.
        registerReceivers();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESULT);
        filter.addAction(ACTION_DATAWEDGE);
        filter.addAction(SCAN_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        filter.addAction("com.zebra.datacapture1.ACTION");
        filter.addAction("com.zebra.datacapture1.service.ACTION");

        _context.registerReceiver(DecodeWedgeReceiver, filter);
    }


    @Override
    public String id() {
        return "Zebra";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _isOn;
    }

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both branches send the same action and differ only in the boolean extra; the state is
        // saved right after the broadcast, with no check that DataWedge applied it.
        Intent i = new Intent();
        if (enabled) {
            i.setAction(ACTION_DATAWEDGE);
            i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", true);
        } else {
            i.setAction(ACTION_DATAWEDGE);
            i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", false);
        }
        _context.sendBroadcast(i);
        _isOn = enabled;
        _sp.edit().putBoolean(getClass().getName() + ".ON", enabled).commit();
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean enabled) {

    }

    @Override
    public void showSettings() {

    }

    @Override
    public void releaseScanner() {

    }

    @Override
    public void startScan() {

    }

    @Override
    public void stopScan() {

    }

    private void createProfile() {
        final String profileName = "RSCore";
        String profileEnabled = "true";
        Bundle profileConfig;
        Bundle appConfig;


        profileConfig = new Bundle();
        appConfig = new Bundle();
        Bundle paramBundle = new Bundle();

        // The profile is limited to this package but covers every activity in it through the "*"
        // wildcard.
        appConfig.putString("PACKAGE_NAME", _context.getPackageName()); //Associate the profile with this app
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        paramBundle.putString("intent_output_enabled", "true");
        paramBundle.putString("intent_action", SCAN_ACTION);
        // Delivery mode 2 is passed as given; together with intent_action it decides how DataWedge
        // hands scans to DecodeWedgeReceiver.
        paramBundle.putInt("intent_delivery", 2);

        Bundle intent = new Bundle();
        intent.putString("PLUGIN_NAME", "INTENT");
        intent.putString("RESET_CONFIG", "false");
        intent.putBundle("PARAM_LIST", paramBundle);

        profileConfig.putBundle("PLUGIN_CONFIG", intent);
        profileConfig.putString("PROFILE_NAME", profileName);
        profileConfig.putString("PROFILE_ENABLED", profileEnabled);
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});//Associate the profile with this app
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");//Create profile only if it does not exist

        Intent i = new Intent();
        i.setAction(ACTION_DATAWEDGE);
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
        // SEND_RESULT asks DataWedge to reply; the reply action ACTION_RESULT is in the receiver's
        // filter but is not handled there.
        i.putExtra("SEND_RESULT", "true");
        i.putExtra("COMMAND_IDENTIFIER", "INTENT_API");
        // The same broadcast both creates the profile and switches to it, so scanning is routed
        // here without a separate switch call.
        i.putExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE", profileName);
        RSCoreLog.i("Create profile");
        _context.sendBroadcast(i);
    }
}
