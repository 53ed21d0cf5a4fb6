// Stand-in for the file downloader library's FileDownloadConfiguration: download dir, number of
// parallel downloads and a debug (logging) flag.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

/**
 * Settings made by Builder: a download dir (by default file_downloader in the files dir), at least
 * one parallel task, and a debug flag.
 */
public class FileDownloadConfiguration {
    final Context context;
    final String fileDownloadDir;
    final int downloadTaskSize;
    final boolean debugMode;

    private FileDownloadConfiguration(Builder builder) {
        this.context = builder.context;
        this.fileDownloadDir = builder.fileDownloadDir;
        this.downloadTaskSize = builder.downloadTaskSize;
        this.debugMode = builder.debugMode;
    }

    public static class Builder {
        private final Context context;
        private String fileDownloadDir;
        private int downloadTaskSize = 2;
        private boolean debugMode;

        public Builder(Context context) {
            this.context = context;
            if (context != null) fileDownloadDir = new File(context.getFilesDir(), "file_downloader").getPath();
        }

        public Builder configFileDownloadDir(String dir) { fileDownloadDir = dir; return this; }
        public Builder configDownloadTaskSize(int size) { downloadTaskSize = Math.max(1, size); return this; }
        public Builder configDebugMode(boolean debug) { debugMode = debug; return this; }
        public FileDownloadConfiguration build() { return new FileDownloadConfiguration(this); }
    }
}
