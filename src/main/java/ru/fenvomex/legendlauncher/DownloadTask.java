/*
 * Downloads one URL into a file under the external storage root on a background thread, reporting
 * progress and then either the saved file or an error text to a DownloadListener. doInBackground
 * fills saveTo or msg, and AsyncTask passes progress and the final result to onProgressUpdate and
 * onPostExecute on the main thread, which forward them to the listener if one was given.
 */
package ru.fenvomex.legendlauncher;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    private final DownloadListener listener;
    private File saveTo;
    /**
     * Set only on a failure path; onPostExecute hands it to the listener when the result is false.
     */
    private String msg;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if(params == null || params.length < 2) {
            msg = "Incomplete parameters";
            return false;
        }

        String url = params[0];
        String fileName = params[1];

        File dir = Environment.getExternalStorageDirectory();
        // FileOutputStream later replaces any existing file with this name in the storage root.
        saveTo = new File(dir, fileName);

        try {
            URL fileUrl = new URL(url);
            URLConnection connection = fileUrl.openConnection();
            connection.connect();

            int fileLength = connection.getContentLength();
            // The length comes from the first connection, while the bytes are read from a second
            // stream that openStream opens on the same URL.
            try (InputStream input = new BufferedInputStream(fileUrl.openStream());
                 OutputStream output = new FileOutputStream(saveTo)) {

                byte[] data = new byte[512];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // total is a long so total * 100 cannot overflow: 1536 of 2048 bytes gives
                    // 153600 / 2048 = 75 percent.
                    total += count;
                    // No progress when the server gives no length
                    if (fileLength > 0)
                        publishProgress((int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }

                // Flush; both streams close when the block ends, on an error too
                output.flush();
            }

            return true;

        } catch (MalformedURLException err) {
            msg = "Invalid URL";
        } catch (IOException err) {
            msg = err.getMessage();
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(listener != null)
            listener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(!result) {
            if(listener != null)
                listener.onDownloadFailure(msg);
            return;
        }

        if(listener != null)
            listener.onDownloadComplete(saveTo);
    }

    /**
     * AsyncTask calls these from its main-thread callbacks, and exactly one of complete or failure
     * follows each run unless the task is cancelled.
     */
    public interface DownloadListener {
        void onDownloadComplete(File file);
        void onDownloadFailure(String msg);
        void onProgressUpdate(int progress);
    }
}
