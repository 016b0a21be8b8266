package rs.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import rs.core.ui.NfcActivity;

/**
 * Starts the app in the Robolectric host, doing the host's part only: on a Urovo and on a Zebra
 * terminal it creates CoreService from the manifest, opens NfcActivity bound to it and prints the
 * reader that the core made. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        for (String maker : new String[]{"Urovo", "Zebra Technologies"}) {
            ShadowBuild.setManufacturer(maker);
            ServiceController<CoreService> core = Robolectric.buildService(CoreService.class, Utils.CORE_SERVICE_INTENT).create();
            shadowOf(app).setComponentNameAndServiceForBindService(Utils.CORE_SERVICE_INTENT.getComponent(),
                    core.get().onBind(Utils.CORE_SERVICE_INTENT));
            ActivityController<NfcActivity> activity = Robolectric.buildActivity(NfcActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(maker + " terminal: the core made the " + core.get().reader.id() + " reader; "
                    + shadowOf(app).getBoundServiceConnections().size() + " NfcActivity bound to it");
            activity.destroy();
        }
    }
}
