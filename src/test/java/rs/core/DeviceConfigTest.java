/*
 * Integration tests of the configuration path. Each test writes XML files to Robolectric's
 * external storage, creates CoreService on a Urovo device and waits until the files are gone. It
 * then reads the framework state through Robolectric shadows to check that each element took
 * effect. The first test stages a package, a paired Bluetooth device, the NFC feature and an APK
 * so each operation has something to act on; the second covers the other attribute forms and a
 * refused password.
 */
package rs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.StatusBarManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowSystem;

/** device_config.xml and scanner_property.xml on external storage, as the Urovo reader of the core finds them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    /**
     * The test expects pairing with this address to succeed; its shadow is told that createBond()
     * returns true.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Writes UTF-8 text to a file at the top of external storage, replacing any earlier one, and
     * returns the file so the caller can poll whether it still exists.
     */
    private static File put(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Starts the core on a Urovo terminal and waits until its file watcher has taken the files. */
    private static void startCoreAndWait(File... files) throws Exception {
        ShadowBuild.setManufacturer("Urovo");
        Robolectric.buildService(CoreService.class).create();
        // Polls up to 150 times at 100 ms, about 15 seconds, until none of the files exist; a file
        // still present after that fails the test.
        for (int i = 0; i < 150; i++) {
            boolean left = false;
            for (File file : files)
                left |= file.exists();
            if (!left)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("the files were not taken");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void deviceConfigIsAppliedAndScannerConfigImported() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo client = new PackageInfo();
        client.packageName = "com.client";
        client.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        // com.client requests CAMERA, so grantPermissionApp has one runtime permission to grant
        // and deletePackage has a package to remove.
        shadowOf(pm).installPackage(client);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice bonded = bluetooth.getRemoteDevice("66:77:88:99:AA:BB");
        // One device is already bonded, so clearBluetoothList must drop it to BOND_NONE.
        shadowOf(bonded).setCreatedBond(true);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bonded));
        shadowOf(bluetooth.getRemoteDevice(MAC)).setCreatedBond(true);
        // installPackage only needs a readable file; its bytes are streamed into a session, and
        // the assertion only counts that session.
        File apk = put("update.apk", "apk");

        File scanner = put("scanner_property.xml", "<scanner/>");
        // Each element is one operation. The empty old keys in rscorePassword match preferences
        // that never held either key, so both new keys are stored.
        File config = put("device_config.xml", "<config>"
                + "<wifi state=\"false\"/><addWifi ssid=\"Store\" password=\"secret\"/>"
                + "<clearBluetoothList state=\"true\"/><pairDevice mac=\"" + MAC + "\" pin=\"1234\"/>"
                + "<brightness level=\"120\"/><bluetooth state=\"true\"/><ntpServer host=\"ntp.example\"/>"
                + "<autoScreenRotation state=\"true\"/><volumeMode stream=\"3\" level=\"5\"/>"
                + "<rscorePassword oldScanKey=\"\" newScanKey=\"1111\" oldMasterKey=\"\" newMasterKey=\"2222\"/>"
                + "<sleepMode timeout=\"60000\"/><statusBar state=\"false\"/><language tag=\"ru-RU\"/>"
                + "<location state=\"false\"/><wifiPolicy state=\"true\"/><gsm state=\"true\"/>"
                + "<airplane state=\"true\"/><nfc state=\"true\"/><grantPermissionApp package=\"com.client\"/>"
                + "<deletePackage package=\"com.client\"/><installPackage path=\"" + apk + "\"/></config>");
        // Both files are passed so the wait also covers the scanner file, which the test expects
        // to be consumed as well.
        startCoreAndWait(scanner, config);
        // Runs the tasks posted to the main looper, so broadcasts and callbacks queued while the
        // config was applied are done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Broadcasts.sent("action.IMPORT_SCANNER_CONFIG").isEmpty());

        WifiManager wifi = app.getSystemService(WifiManager.class);
        // wifi state false turned the radio off, yet addWifi still saved one network, quoted as
        // "Store".
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"Store\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
        // Pairing with pin "1234" leaves the device bonded with exactly those bytes as its pin.
        assertEquals(BluetoothDevice.BOND_BONDED, bluetooth.getRemoteDevice(MAC).getBondState());
        assertArrayEquals("1234".getBytes(), shadowOf(bluetooth.getRemoteDevice(MAC)).getPin());
        assertEquals(120, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(bluetooth.isEnabled());
        assertEquals("ntp.example", Settings.Global.getString(resolver, Settings.Global.NTP_SERVER));
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(5, app.getSystemService(AudioManager.class).getStreamVolume(3));
        assertEquals("1111", prefs().getString("scanKey", null));
        assertEquals("2222", prefs().getString("masterKey", null));
        assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(StatusBarManager.DISABLE_EXPAND, ((ShadowStatusBarManager) Shadow.extract(app.getSystemService(StatusBarManager.class))).getDisableFlags());
        assertEquals("ru-RU", shadowOf(app.getSystemService(ActivityManager.class)).getDeviceLocales().toLanguageTags());
        assertFalse(app.getSystemService(LocationManager.class).isLocationEnabled());
        assertEquals(Settings.Global.WIFI_SLEEP_POLICY_NEVER, Settings.Global.getInt(resolver, Settings.Global.WIFI_SLEEP_POLICY));
        assertTrue(app.getSystemService(TelephonyManager.class).isDataEnabled());
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(NfcAdapter.getDefaultAdapter(app).isEnabled());
        // Checked before the pending uninstall callbacks run on the next lines, while com.client
        // is still installed.
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(Manifest.permission.CAMERA, "com.client"));
        shadowOf(pm).doPendingUninstallCallbacks();
        assertTrue(shadowOf(pm).getDeletedPackages().contains("com.client"));
        // One session, created and committed by installPackage for update.apk.
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void timeWifiAndPasswordForms() throws Exception {
        // Covers both time forms and the three addWifi shapes; the first password element gives a
        // wrong old master key, the second an empty old scan key.
        File config = put("device_config.xml", "<config>"
                + "<time time=\"4102444800000\" timeZone=\"Asia/Tokyo\"/><time networkTime=\"true\" networkZone=\"false\"/>"
                + "<addWifi ssid=\"Open\" password=\"\"/><addWifi ssid=\"Hidden\" password=\"pw\" hidden=\"true\"/>"
                + "<addWifi ssid=\"Fixed\" password=\"pw\" hidden=\"false\" eth0Mode=\"static\"/>"
                + "<rscorePassword oldMasterKey=\"wrong\" newMasterKey=\"9\"/>"
                + "<rscorePassword oldScanKey=\"\" newScanKey=\"7\"/></config>");
        startCoreAndWait(config);

        // The absolute form sets the wall clock in milliseconds and the default time zone by id;
        // the flag form writes 1 and 0 to the AUTO_TIME settings.
        assertEquals(4102444800000L, ShadowSystem.currentTimeMillis());
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME));
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE));

        List<WifiConfiguration> networks = app.getSystemService(WifiManager.class).getConfiguredNetworks();
        assertEquals(3, networks.size());
        // Each property holds for just its own network: only Hidden is hidden, only Open uses
        // KeyMgmt.NONE for its empty password, and only Fixed has STATIC from eth0Mode static.
        for (WifiConfiguration network : networks) {
            assertEquals(network.SSID.equals("\"Hidden\""), network.hiddenSSID);
            assertEquals(network.SSID.equals("\"Open\""), network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            assertEquals(network.SSID.equals("\"Fixed\""), network.getIpAssignment() == IpConfiguration.IpAssignment.STATIC);
        }

        // The master key was never stored, so it reads as an empty string that does not match
        // "wrong" and nothing is written; the empty old scan key matches, storing "7".
        assertFalse(prefs().contains("masterKey"));
        assertEquals("7", prefs().getString("scanKey", null));
    }
}
