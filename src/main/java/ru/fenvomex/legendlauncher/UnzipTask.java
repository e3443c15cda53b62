/*
 * Unpacks a zip archive into a folder on a background thread and reports to a listener on the main
 * thread: the kilobytes written so far, then either success with the folder or failure with a
 * message. doInBackground leaves its outcome in targetDir and msg, and onProgressUpdate and
 * onPostExecute pass those on.
 */
package ru.fenvomex.legendlauncher;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<String, Integer, Boolean> {
    private final UnzipListener listener;
    private File targetDir;
    private String msg;

    public UnzipTask(UnzipListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the archive path and params[1] the target folder. With fewer, targetDir
        // stays null, but onPostExecute reads it only on success.
        if(params == null || params.length < 2) {
            msg = "Incomplete parameters";
            return false;
        }

        File zipFile = new File(params[0]);
        targetDir = new File(params[1]);

        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            int entries = 0;
            byte[] data = new byte[8192];
            long total = 0;
            int count;
            while ((entry = input.getNextEntry()) != null) {
                entries++;
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here as well, because an archive need not list a
                // directory entry before the files inside it.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    // read() returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies exactly one file.
                    while ((count = input.read(data)) != -1) {
                        // total runs across all entries. For example, three full buffers make
                        // 24576 bytes, which is reported as 24.
                        total += count;
                        // Progress in kilobytes unpacked so far
                        publishProgress((int) (total / 1024));
                        output.write(data, 0, count);
                    }
                }
            }

            // Data that is not a zip gives no entries rather than an exception, so a count of zero
            // is the failure sign. An archive with no entries fails the same way.
            if (entries == 0) {
                msg = "Not a zip archive: " + zipFile.getName();
                return false;
            }
            return true;

        } catch (IOException err) {
            // The exception message may be null, and the listener then gets null.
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
                listener.onUnzipFailure(msg);
            return;
        }

        if(listener != null)
            listener.onUnzipComplete(targetDir);
    }

    public interface UnzipListener {
        void onUnzipComplete(File targetDir);
        void onUnzipFailure(String msg);
        void onProgressUpdate(int progress);
    }
}
