/*
 * Checks, on Robolectric, that CoreService chooses its barcode reader from the manufacturer string
 * and that destroying the service tears the Urovo reader down.
 */
package rs.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import rs.core.hw.urovo.UrovoBarcode;
import rs.core.hw.zebra.ZebraBarcode;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private static ServiceController<CoreService> start(String maker) {
        // ShadowBuild sets Build.MANUFACTURER before create(), which is when the reader is chosen.
        ShadowBuild.setManufacturer(maker);
        return Robolectric.buildService(CoreService.class).create();
    }

    @Test
    public void coreCreatesTheReaderThatFitsTheDeviceAndReleasesIt() {
        ServiceController<CoreService> urovo = start("UROVO");
        assertTrue(urovo.get().reader instanceof UrovoBarcode);
        urovo.destroy();
        // The test expects no receiver for the decode-data action to remain once the destroyed
        // service has released its reader.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("android.intent.ACTION_DECODE_DATA")).isEmpty());

        assertTrue(start("Zebra Technologies").get().reader instanceof ZebraBarcode);
        // An unmatched maker leaves reader null.
        assertNull(start("Samsung").get().reader);
    }
}
