// Stand-in for the file downloader library's delete listener. Callbacks come on the main thread.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDeleteDownloadFileListener {
    void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileDeleted);
    void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted);
    void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason);

    class DeleteDownloadFileFailReason extends Exception {
        public static final String TYPE_FILE_RECORD_NOT_EXIST = "TYPE_FILE_RECORD_NOT_EXIST";
        public static final String TYPE_IO_ERROR = "TYPE_IO_ERROR";
        private final String type;

        public DeleteDownloadFileFailReason(String message, String type, Throwable cause) {
            super(message, cause);
            this.type = type;
        }

        public String getType() { return type; }
    }
}
