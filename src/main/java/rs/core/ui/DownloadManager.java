/*
 * Downloads an http or https URL into a file under external storage while showing a modal progress
 * dialog. downloadFile does its network and file work on the calling thread and posts every dialog
 * change to the given handler, so it has to be called off the handler's thread to keep the UI
 * responsive. The dialog, progress bar and percent label are shared fields created by showDialog
 * and then updated by changeView.
 */
package rs.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.core.R;
import rs.core.api.RSCoreLog;

public class DownloadManager {
    private Context context;
    private Handler handler;

    public DownloadManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private ProgressBar pb;
    private AlertDialog dialog;
    private TextView percentText;

    /**
     * Toggles: a call dismisses the dialog if one exists, otherwise builds and shows a new one, so
     * calls must be paired; downloadFile makes one at start and exactly one more on each return
     * path.
     */
    private void showDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Custom);
                    builder.setMessage("Загрузка файла");
                    builder.setCancelable(false);
                    final View v = View.inflate(context, R.layout.download_dialog, null);
                    builder.setView(v);
                    pb = v.findViewById(R.id.download_progress_dialog);
                    percentText = v.findViewById(R.id.downloaded_percent);
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // A system alert window type lets the dialog appear from a non-Activity
                    // context.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
            }
        });
    }

    /**
     * Relies on pb and percentText assigned in showDialog's runnable; both runnables go to the
     * same handler, which runs them in posting order, so the views exist before the first update.
     */
    private void changeView(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb.setProgress(percent);
                percentText.setText(percent + "%");
            }
        });
    }

    public File downloadFile(String sourceUrl, String dest, String fileName) {
        showDialog();
        Uri u = Uri.parse(sourceUrl);
        // Any other scheme, or none, closes the dialog again and returns null without touching the
        // network.
        if (!"http".equals(u.getScheme()) && !"https".equals(u.getScheme())) {
            showDialog();
            return null;
        }
        File destDir = new File(Environment.getExternalStorageDirectory(), dest);
        File dst = destDir;
        try {
            URL url = new URL(sourceUrl);
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both connecting and reading time out after 5000 ms, surfacing as an exception
            // handled below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            InputStream inputStream = urlConnection.getInputStream();
            // If the external directory cannot be created, the same relative folder is made under
            // the download cache directory instead.
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    dst = new File(Environment.getDownloadCacheDirectory(), dest);
                    if (!dst.exists()) {
                        dst.mkdirs();
                    }
                }
            }

            dst = new File(dst, fileName);
            OutputStream os = new FileOutputStream(dst);
            byte[] buff = new byte[4096];
            long total = 0;
            int read;
            long contentLength = urlConnection.getContentLength();
            RSCoreLog.e("Size: " + contentLength + " mb");
            int changed = 0;
            while ((read = inputStream.read(buff)) > 0) {
                os.write(buff, 0, read);
                total += read;
                // contentLength is -1 when the server sends no length, which keeps the percent at
                // 0 and suppresses updates; e.g. 4096 bytes read of 16384 gives 100*4096/16384 =
                // 25.
                int downloaded = contentLength > 0 ? (int) ((100 * total) / contentLength) : 0;
                // Updates are posted only when the whole percent changes, so a download triggers
                // at most about a hundred UI posts whatever its size.
                if (downloaded != changed) {
                    changed = downloaded;
                    RSCoreLog.e("DOWNLOADED: " + changed + "%");
                    changeView(changed);
                }
            }

            RSCoreLog.d(dst.getAbsolutePath());
            os.close();
            inputStream.close();
            urlConnection.disconnect();
            showDialog();
            return dst;
        } catch (Exception e) {
            e.printStackTrace();
            // Once the file has been opened dst names it, so a partial download is removed and the
            // caller gets null.
            if (dst.exists()) {
                dst.delete();
            }
        }
        showDialog();
        return null;
    }
}
