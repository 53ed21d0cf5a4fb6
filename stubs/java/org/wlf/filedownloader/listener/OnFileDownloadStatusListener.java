// Stand-in for the file downloader library's status listener. Callbacks come on the main thread.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnFileDownloadStatusListener {
    void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo);
    /** downloadSpeed in KB/s; remainingTime in seconds (-1 if unknown). */
    void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime);
    void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason);

    class FileDownloadStatusFailReason extends Exception {
        public static final String TYPE_HTTP_ERROR = "TYPE_HTTP_ERROR";
        public static final String TYPE_IO_ERROR = "TYPE_IO_ERROR";
        public static final String TYPE_SIZE_MISMATCH = "TYPE_SIZE_MISMATCH";
        private final String type;

        public FileDownloadStatusFailReason(String message, String type, Throwable cause) {
            super(message, cause);
            this.type = type;
        }

        public String getType() { return type; }
    }
}
