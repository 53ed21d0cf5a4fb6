/*
 * Downloads one URL into a file in a given directory on an AsyncTask while a horizontal
 * ProgressDialog shows the bytes written. The constructor takes the file name from the last
 * segment of the URL path and creates the directory if needed. doInBackground opens the
 * connection, publishes the content length and copies the stream through a FileOutputStream
 * subclass that publishes the running total after each write. onPostExecute closes the dialog and,
 * unless the task was cancelled, calls the listener with the flag given at construction, either
 * with the file name or as a failure.
 */
package com.jalrivik.dctrail.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The Long result is the byte count copied, or -1 when the download failed. Integer progress is either (0, total) or a single
 * running byte count.
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Long> {

    private final String TAG = "DownLoaderTask";

    private ProgressDialog dialog;

    private ProgressReportingOutputStream mOutputStream;

    private URL mUrl;
    private File mFile;
    private String fileName;


    /**
     * Running total of bytes passed to the file; it grows on the background thread in write and is
     * published as a single-value progress.
     */
    private int mProgress = 0;

    /**
     * Returned unchanged to both listener callbacks so a caller can tell downloads apart.
     */
    private int flag;

    private DownloadListener downloadListener;

    public interface DownloadListener {
        void downloadComplete(int flag, String fileName);

        void downloadFailed(int flag);
    }

    public void setListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public DownLoaderTask(String url, String destinationDir, Context context, int flag) {
        this.flag = flag;
        dialog = new ProgressDialog(context);
        try {
            File path = new File(destinationDir);
            // A failed mkdirs is only logged; opening the output file later would then throw
            // inside download.
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    Log.e(TAG, "Failed to make directories:" + path.getAbsolutePath());
                }
            }
            mUrl = new URL(url);
            // URL.getFile includes any query, so the path "/data/pack.zip" gives "pack.zip" and
            // "/data/pack.zip?v=2" gives "pack.zip?v=2".
            fileName = new File(mUrl.getFile()).getName();
            mFile = new File(destinationDir, fileName);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null) {
            // The back key cannot cancel the dialog. The cancel listener runs only if the dialog
            // is cancelled from code, and it then cancels the task with interruption.
            dialog.setCancelable(false);
            dialog.setMessage("Downloading...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.e("============", "onCancel");
                    DownLoaderTask.this.cancel(true);
                }
            });
            dialog.show();
        }

    }


    @Override
    protected Long doInBackground(Void... params) {
        return download();
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (dialog == null) {
            return;
        }
        // The two-value call from download sets the dialog's maximum from progress[1]; a length of
        // -1 means unknown and switches the bar to indeterminate.
        if (progress.length > 1) {
            int contentLength = progress[1];
            if (contentLength == -1) {
                dialog.setIndeterminate(true);
            } else {
                dialog.setMax(contentLength);
            }
        } else {
            dialog.setProgress(progress[0]);
        }
    }


    @Override
    protected void onPostExecute(Long result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A cancelled task reports to neither listener callback.
        if (isCancelled()) {
            return;
        }
        // The listener must be set before completion. A failed download (-1) is reported as such.
        if (result < 0) {
            downloadListener.downloadFailed(flag);
            return;
        }
        downloadListener.downloadComplete(flag, fileName);
    }


    private long download() {
        long result = 0;
        try {
            URLConnection connection = mUrl.openConnection();
            int targetFileSize = connection.getContentLength();

            mOutputStream = new ProgressReportingOutputStream(mFile);

            // The length is published before copying, so the dialog's maximum is set before the
            // first byte count arrives on the main thread.
            publishProgress(0, targetFileSize);

            result = copy(connection.getInputStream(), mOutputStream);
            // A short copy is only logged and still returned as a success; 900 of 1000 bytes
            // returns 900 and leads to downloadComplete.
            if (result != targetFileSize && targetFileSize != -1) {
                Log.e(TAG, "Download incomplete bytesCopied=" + result + ", length" + targetFileSize);
            }

            // copy has already closed the buffered wrapper and through it this stream, so this
            // close has no further effect.
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A result of -1 makes onPostExecute call downloadFailed.
            IOUtil.closeQuietly(mOutputStream);
            result = -1;
        }
        return result;
    }

    /**
     * Uses 8 KiB buffers and returns the bytes written, or throws the IOException of a failed copy.
     * Both streams are closed in every case.
     */
    private int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        BufferedInputStream in = new BufferedInputStream(input, 8 * 1024);
        BufferedOutputStream out = new BufferedOutputStream(output, 8 * 1024);
        int count = 0, n = 0;
        try {
            // BufferedOutputStream hands data to the file stream only when its buffer fills or a
            // write is at least 8 KiB, so progress advances in chunks of up to 8 KiB rather than
            // on every read.
            while ((n = in.read(buffer, 0, 8 * 1024)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return count;
    }

    private final class ProgressReportingOutputStream extends FileOutputStream {
        public ProgressReportingOutputStream(File file)
                throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            super.write(buffer, byteOffset, byteCount);

            // publishProgress queues the total for onProgressUpdate on the main thread, which
            // moves the dialog's bar.
            mProgress += byteCount;
            publishProgress(mProgress);
        }
    }


}
