/*
 * Tests DownloadManager and SuperUser downloads against a local HTTP server started before each
 * test and stopped after it. Any path under /files/ answers with the same 10000 bytes. The helper
 * download blocks until the transfer ends, then runs the main looper so that the progress dialog
 * can be checked as dismissed. A download with a foreign scheme or a failed transfer returns null
 * and leaves no file.
 */
package rs.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rs.core.data.ScriptResult;

/** Downloads from a local HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * All zeros except the last byte, set to 42 in setup, so a truncated or zero-filled file would
     * not match.
     */
    private static final byte[] DATA = new byte[10000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        DATA[9999] = 42;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths outside /files/ have no handler, so HttpServer answers them with 404.
        server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DATA);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File download(String url) {
        // The folder and file name are taken relative to external storage.
        File file = new DownloadManager(app, new Handler(Looper.getMainLooper())).downloadFile(url, "dl", "data.bin");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog must have been created and then dismissed, both on success and on failure.
        assertTrue(dialog != null && !dialog.isShowing());
        return file;
    }

    @Test
    public void fileIsDownloadedUnderExternalStorage() throws Exception {
        File file = download(base + "/files/data.bin");
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));

        // With only a folder given, the file takes its name from the last segment of the URL, here
        // named.bin.
        new SuperUser(app, new ScriptResult()).downloadFile(base + "/files/named.bin", "config");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "config/named.bin").isFile());
    }

    @Test
    public void otherSchemeOrFailedTransferGivesNothing() {
        assertNull(download("ftp://127.0.0.1/files/data.bin"));
        assertNull(download(base + "/missing/data.bin"));
        // A failed transfer must not leave a partial file behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dl/data.bin").exists());
    }
}
