// Stand-in for the file downloader library's detect listener. Callbacks come on the main thread.
package org.wlf.filedownloader.listener;

public interface OnDetectBigUrlFileListener {
    void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize);
    void onDetectUrlFileExist(String url);
    void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason);

    class DetectBigUrlFileFailReason extends Exception {
        public static final String TYPE_URL_ILLEGAL = "TYPE_URL_ILLEGAL";
        public static final String TYPE_HTTP_ERROR = "TYPE_HTTP_ERROR";
        public static final String TYPE_IO_ERROR = "TYPE_IO_ERROR";
        private final String type;

        public DetectBigUrlFileFailReason(String message, String type, Throwable cause) {
            super(message, cause);
            this.type = type;
        }

        public String getType() { return type; }
    }
}
