/*
 * Every public method performs one device operation straight through a framework service, the
 * Settings tables or the default shared preferences, and returns nothing. Only failures a method
 * checks for go through fail(): a false or -1 result, a caught exception, a null download or a
 * failure code from the delete callback. fail() appends a line to the shared ScriptResult and logs
 * it, so the caller can run any number of operations and read the collected errors afterwards.
 */
package rs.core.ui;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;

/**
 * Applies the settings of device_config.xml to the terminal. The app is installed there as a
 * system app, so each operation goes through the framework's API for it; what fails is noted in
 * the ScriptResult.
 */
public class SuperUser {
    /**
     * Preference keys for the scanner settings password and the master key; changePassword reads
     * and writes both under these names.
     */
    private static final String SCAN_KEY = "scanKey";
    private static final String MASTER_KEY = "masterKey";

    private final Context context;
    private final ScriptResult result;
    private final ContentResolver resolver;

    public SuperUser(Context context, ScriptResult result) {
        this.context = context;
        this.result = result;
        this.resolver = context.getContentResolver();
    }

    private void fail(String what, Exception e) {
        // Text alone when there is no exception, otherwise text, colon and the exception's
        // toString(); a failed addWifi of Store adds exactly "addWifi Store".
        result.errors.add(e == null ? what : what + ": " + e);
        RSCoreLog.e(what, e);
    }

    /** Grants the package each runtime permission that it requests. */
    public void setPermissionsApp(String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // requestedPermissions is null for a package that requests none, hence the empty array
            // below.
            String[] permissions = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : permissions == null ? new String[0] : permissions) {
                try {
                    // Each permission is granted on its own for this process's user, so one
                    // rejected permission does not stop the rest.
                    pm.grantRuntimePermission(pkg, permission, Process.myUserHandle());
                } catch (SecurityException | IllegalArgumentException e) {
                    // not a runtime permission
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only an unknown package is recorded; rejected permissions are not.
            fail("grantPermissionApp " + pkg, e);
        }
    }

    public void downloadFile(String url, String dest) {
        // Saves under the URL's last path segment, so a path ending in /files/app.apk gives the
        // name app.apk.
        downloadFile(url, dest, Uri.parse(url).getLastPathSegment());
    }

    public void downloadFile(String url, String dest, String name) {
        // A null return is the only failure noticed, and it is recorded without an exception.
        if (new DownloadManager(context, new Handler(Looper.getMainLooper())).downloadFile(url, dest, name) == null)
            fail("downloadFile " + url, null);
    }

    private BluetoothAdapter bluetooth() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public void clearBluetoothList() {
        for (BluetoothDevice device : bluetooth().getBondedDevices()) {
            device.removeBond();
        }
    }

    public void connectBTDevice(String mac, String pin) {
        BluetoothDevice device = bluetooth().getRemoteDevice(mac);
        // The pin is set before createBond() so the pairing that starts can use it; getBytes()
        // passes "1234" as its four character bytes.
        device.setPin(pin.getBytes());
        // createBond() returns false when bonding cannot start; the later outcome of the pairing
        // is not awaited.
        if (!device.createBond())
            fail("pairDevice " + mac, null);
    }

    public void installPackage(String path) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try (InputStream in = new FileInputStream(path)) {
            // MODE_FULL_INSTALL means the session supplies the whole app rather than inheriting
            // parts of an installed one.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // Length -1 means the size is not known up front; the name "package" only labels
                // the stream within the session.
                try (OutputStream out = session.openWrite("package", 0, -1)) {
                    byte[] buff = new byte[4096];
                    int read;
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                    // fsync flushes the written bytes to the session before it is committed.
                    session.fsync(out);
                }
                // The install result arrives later as the rs.core.PACKAGE_INSTALLED broadcast,
                // with the session id as request code; only errors raised up to the commit reach
                // the ScriptResult.
                session.commit(PendingIntent.getBroadcast(context, id, new Intent("rs.core.PACKAGE_INSTALLED"), 0).getIntentSender());
            }
        } catch (Exception e) {
            fail("installPackage " + path, e);
        }
    }

    public void deletePackage(String pkg) {
        // Deletion is asynchronous, so a failure code is recorded from the callback, possibly
        // after the caller has already read the result.
        context.getPackageManager().deletePackage(pkg, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) {
                if (returnCode != PackageManager.DELETE_SUCCEEDED)
                    fail("deletePackage " + packageName + ": code " + returnCode, null);
            }
        }, 0);
    }

    public void setBrightness(int level) {
        // Raw Settings value, 0 to 255 on Android; the tests write 120.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
    }

    /** A level with the brightness mode: manual (0) or automatic (1). */
    public void setBrightness(int level, int mode) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        setBrightness(level);
    }

    public void setSleepMode(int timeout) {
        // Timeout in milliseconds: 60000 keeps the screen on for one minute after the last input.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    public void enableStatusBar(boolean enable) {
        // false sets DISABLE_EXPAND, which keeps the notification shade from being pulled down;
        // true lifts that with DISABLE_NONE.
        context.getSystemService(StatusBarManager.class)
                .disable(enable ? StatusBarManager.DISABLE_NONE : StatusBarManager.DISABLE_EXPAND);
    }

    public void setTime(long timeMillis, String timeZone) {
        // Sets the wall clock as milliseconds since the epoch, then sets the zone by its id, such
        // as "Asia/Tokyo".
        SystemClock.setCurrentTimeMillis(timeMillis);
        context.getSystemService(AlarmManager.class).setTimeZone(timeZone);
    }

    public void setTime(boolean networkTime, boolean networkZone) {
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, networkTime ? 1 : 0);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, networkZone ? 1 : 0);
    }

    public void setVolume(int stream, int level) {
        // With flags 0, the level is set without showing the volume panel or playing a sound.
        context.getSystemService(AudioManager.class).setStreamVolume(stream, level, 0);
    }

    public void setLanguage(String languageTag) {
        // The tag may list several comma-separated locales; "ru-RU" gives one.
        context.getSystemService(ActivityManager.class).setDeviceLocales(LocaleList.forLanguageTags(languageTag));
    }

    public void enableLocation(boolean enable) {
        context.getSystemService(LocationManager.class).setLocationEnabledForUser(enable, Process.myUserHandle());
    }

    private WifiManager wifi() {
        return context.getSystemService(WifiManager.class);
    }

    public void setWifiState(boolean enable) {
        wifi().setWifiEnabled(enable);
    }

    /** true keeps Wi-Fi on while the screen sleeps. */
    public void setWifiSleepPolicy(boolean neverSleep) {
        Settings.Global.putInt(resolver, Settings.Global.WIFI_SLEEP_POLICY,
                neverSleep ? Settings.Global.WIFI_SLEEP_POLICY_NEVER : Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
    }

    public void setWifiNetwork(String ssid, String password) {
        setWifiNetwork(ssid, false, null, password);
    }

    public void setWifiNetwork(String ssid, String password, boolean hidden) {
        setWifiNetwork(ssid, hidden, null, password);
    }

    /** Adds and enables a network; eth0Mode "static" or "dhcp" is how it gets its address. */
    public void setWifiNetwork(String ssid, boolean hidden, String eth0Mode, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // A quoted SSID and key are taken as text, while unquoted ones would be read as hex, so
        // "Store" is stored with its surrounding quotes.
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        // A null or empty password makes an open network.
        if (password == null || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        // A null eth0Mode keeps the default assignment; any value other than "static", in any
        // letter case, selects DHCP.
        if (eth0Mode != null)
            config.setIpAssignment("static".equalsIgnoreCase(eth0Mode)
                    ? IpConfiguration.IpAssignment.STATIC : IpConfiguration.IpAssignment.DHCP);
        WifiManager wifi = wifi();
        // addNetwork returns -1 on failure; otherwise the network is enabled without disabling the
        // others.
        int id = wifi.addNetwork(config);
        if (id == -1)
            fail("addWifi " + ssid, null);
        else
            wifi.enableNetwork(id, false);
    }

    public void clearWifiList() {
        WifiManager wifi = wifi();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(config.networkId);
        }
    }

    public void setBluetoothState(boolean enable) {
        if (enable)
            bluetooth().enable();
        else
            bluetooth().disable();
    }

    public void setNFCState(boolean enable) {
        // getDefaultAdapter gives null where the device has no NFC hardware, and that is recorded
        // instead of toggling.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        if (nfc == null)
            fail("nfc: no NFC adapter", null);
        else if (enable)
            nfc.enable();
        else
            nfc.disable();
    }

    public void setAirplaneMode(boolean enable) {
        context.getSystemService(ConnectivityManager.class).setAirplaneMode(enable);
    }

    public void setAutoRotateScreen(boolean enable) {
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
    }

    public void setNTPServer(String host) {
        Settings.Global.putString(resolver, Settings.Global.NTP_SERVER, host);
    }

    public void setStateMobileNetwork(boolean enable) {
        context.getSystemService(TelephonyManager.class).setDataEnabled(enable);
    }

    /** The password of the scanner key settings; changed only when the old one matches. */
    public void setSettingsPassword(String oldPassword, String newPassword) {
        changePassword(SCAN_KEY, oldPassword, newPassword);
    }

    public void setMasterKey(String oldPassword, String newPassword) {
        changePassword(MASTER_KEY, oldPassword, newPassword);
    }

    private void changePassword(String key, String oldPassword, String newPassword) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset key reads as "", so the first password is set with an empty old one. An old ""
        // stores a new scan key, while an old "wrong" leaves the key unset and records the
        // mismatch; commit() writes synchronously.
        if (sp.getString(key, "").equals(oldPassword))
            sp.edit().putString(key, newPassword).commit();
        else
            fail(key + ": the old password does not match", null);
    }
}
