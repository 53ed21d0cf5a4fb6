// Stand-in for the file downloader library's DownloadFileInfo: one download's url, file names,
// sizes and status. Fields are updated by the download thread while listeners read them.
package org.wlf.filedownloader;

import java.io.File;

public class DownloadFileInfo {
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_PREPARING = 2;
    public static final int STATUS_PREPARED = 3;
    public static final int STATUS_DOWNLOADING = 4;
    public static final int STATUS_PAUSED = 5;
    public static final int STATUS_COMPLETED = 6;
    public static final int STATUS_ERROR = 7;

    private final String url;
    private final String fileDir;
    private final String fileName;
    volatile long downloadedSize;
    volatile long fileSize;
    volatile int status;

    DownloadFileInfo(String url, String fileDir, String fileName, long fileSize) {
        this.url = url;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getUrl() { return url; }
    public String getFileName() { return fileName; }
    /** The file name plus ".temp", e.g. "2.zip.temp". */
    public String getTempFileName() { return fileName + ".temp"; }
    public String getFileDir() { return fileDir; }
    public String getFilePath() { return new File(fileDir, fileName).getPath(); }
    String getTempFilePath() { return new File(fileDir, getTempFileName()).getPath(); }
    public long getDownloadedSizeLong() { return downloadedSize; }
    /** Total size in bytes; -1 while unknown (no Content-Length). */
    public long getFileSizeLong() { return fileSize; }
    public int getStatus() { return status; }

    @Override
    public String toString() {
        return "DownloadFileInfo{" + url + " -> " + getFilePath() + ", " + downloadedSize + "/" + fileSize + ", status=" + status + "}";
    }
}
