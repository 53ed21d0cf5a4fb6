/*
 * doInBackground walks the entries of the zip input, creating folders and copying each file under
 * the output folder, and onPostExecute then calls the listener on the main thread. A failure
 * partway stops extraction and leaves the files written so far, and the listener is still called.
 */
package com.jalrivik.dctrail.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a file into a folder in the background and tells the listener when it is done.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Void> {
    private final File input;
    private final File output;
    private UnzipListener listener;

    public interface UnzipListener {
        void unzipComplete();
    }

    public ZipExtractorTask(String in, String out, Context context) {
        input = new File(in);
        output = new File(out);
    }

    public void setListener(UnzipListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(input));
            // The trailing separator stops a sibling folder such as out2 from passing as inside
            // out. Example: an entry ../x under /data/out resolves to /data/x and is skipped.
            String folder = output.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(output, entry.getName());
                // An entry whose name leads out of the folder is skipped
                if (!file.getCanonicalPath().startsWith(folder)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip need not list folder entries before
                // their files.
                file.getParentFile().mkdirs();
                // copy closes only the output file, and the zip stream stays open for the next
                // entry.
                copy(zis, new FileOutputStream(file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(zis);
        }
        return null;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8 * 1024];
            int n;
            // On a ZipInputStream, -1 marks the end of the current entry, not of the whole
            // archive.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.unzipComplete();
        }
    }
}
