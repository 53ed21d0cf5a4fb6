// Stand-in for the file downloader library's OnSimpleFileDownloadStatusListener: empty bodies.
package org.wlf.filedownloader.listener.simple;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

/**
 * Gives every download-status callback an empty body, so a subclass overrides only the events it
 * needs.
 */
public abstract class OnSimpleFileDownloadStatusListener implements OnFileDownloadStatusListener {
    @Override public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) { }
    @Override public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) { }
    @Override public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) { }
    @Override public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) { }
    @Override public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) { }
    @Override public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) { }
    @Override public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) { }
}
