/*
 * Drives language-package downloads through the FileDownloader library as one shared instance,
 * whose constructor configures and initialises the library and registers a single status listener.
 * Each library event is turned into a language code by parsing the temp file name, then passed to
 * every DownloadListener in the string-keyed map. startDownload detects the package URL and
 * creates or resumes a task, stopDownload pauses it and deleteDownload removes it. A finished zip
 * is unzipped and deleted before listeners hear of success, and a successful delete also removes
 * the path filePath + code.
 */
package com.jalrivik.dctrail.language;

import com.jalrivik.dctrail.utils.AppApplication;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.FileTools;
import com.jalrivik.dctrail.utils.ZipUtil;

import java.util.HashMap;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class LanguageDownloadController {

    private final String filePath = Constants.STORAGE_PATH + "media/";

    private 	OnFileDownloadStatusListener onFileDownloadStatusListener;
    private OnDeleteDownloadFileListener onDeleteDownloadFileListener;

    public interface DownloadListener
    {
        void onDownloadStart(int languageCode);
        void onDownloadStop(int languageCode);
        void onDownloadSuccess(int languageCode);
        void onDownloadFailed(int languageCode);
        void onDownloadUpdate(int languageCode, int progress);
    }

    /**
     * Every status event goes to all listeners in HashMap iteration order, which is unspecified.
     */
    private Map<String ,DownloadListener> listeners = new HashMap<>();

    /**
     * Any listener already stored under the same key is replaced. Break follows remove at once, so
     * the iterator is never advanced over the changed map.
     */
    public void addListener(String key, DownloadListener listener)
    {
        if(!listeners.isEmpty())
        {
            for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
            {
                if(entry.getKey().equals(key))
                {
                    listeners.remove(key);
                    break;
                }
            }
        }
        listeners.put(key, listener);
    }

    /**
     * A key that is absent leaves the map unchanged; as in addListener, break right after remove
     * stops iteration over the modified map.
     */
    public void removeListener(String key)
    {
        if(!listeners.isEmpty())
        {
            for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
            {
                if(entry.getKey().equals(key))
                {
                    listeners.remove(key);
                    break;
                }
            }
        }
    }
    /**
     * The library is initialised here, so AppApplication.getContext() must already return a
     * context when getInstance is first called.
     */
    private LanguageDownloadController()
    {
        FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(AppApplication.getContext());
        builder.configFileDownloadDir(filePath);
        builder.configDownloadTaskSize(4);
        builder.configDebugMode(true);

        FileDownloader.init(builder.build());

        onFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
            @Override
            public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
                super.onFileDownloadStatusPreparing(downloadFileInfo);
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                if(!listeners.isEmpty())
                {
                    for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
                    {
                        entry.getValue().onDownloadStart(code);
                    }
                }
            }

            @Override
            public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
                super.onFileDownloadStatusDownloading(downloadFileInfo, downloadSpeed, remainingTime);
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                // Whole percent from bytes: 512000 of 2048000 gives 51200000 / 2048000 = 25.
                // Multiplying in long avoids int overflow on large files, and a file size of zero
                // makes the division throw ArithmeticException.
                long progress = downloadFileInfo.getDownloadedSizeLong() * 100 / downloadFileInfo.getFileSizeLong();
                if(!listeners.isEmpty())
                {
                    for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
                    {
                        entry.getValue().onDownloadUpdate(code, (int)progress);
                    }
                }
            }

            @Override
            public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
                super.onFileDownloadStatusPaused(downloadFileInfo);
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                if(!listeners.isEmpty())
                {
                    for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
                    {
                        entry.getValue().onDownloadStop(code);
                    }
                }
            }

            @Override
            public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
                super.onFileDownloadStatusCompleted(downloadFileInfo);
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                // The zip path is rebuilt from the parsed code, and extraction finishes before
                // onDownloadSuccess, so listeners can rely on the unpacked files.
                ZipUtil.unzip(filePath + code + ".zip");
                FileTools.delFile(filePath + code + ".zip");
                if(!listeners.isEmpty())
                {
                    for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
                    {
                        entry.getValue().onDownloadSuccess(code);
                    }
                }
            }

            @Override
            public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, OnFileDownloadStatusListener.FileDownloadStatusFailReason failReason) {
                super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                if(!listeners.isEmpty())
                {
                    for(Map.Entry<String ,DownloadListener> entry : listeners.entrySet())
                    {
                        entry.getValue().onDownloadFailed(code);
                    }
                }
            }
        };

        FileDownloader.registerDownloadStatusListener(onFileDownloadStatusListener);

        // Passed to every deleteDownload call; only the success callback acts, removing filePath +
        // code.
        onDeleteDownloadFileListener = new OnDeleteDownloadFileListener() {
            @Override
            public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {

            }

            @Override
            public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                int code = getLanguageCodeFromFileName(downloadFileInfo);
                FileTools.delFile(filePath + code);
            }

            @Override
            public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {

            }
        };
    }


    /**
     * A URL the library has not seen gets a new task saved into filePath under the detected file
     * name, a known URL is resumed with start, and a detection failure goes straight to listeners.
     */
    public void startDownload(final int languageCode) {


        FileDownloader.detect("https://downloads.example/app_api/v1/package/" + languageCode + ".zip", new OnDetectBigUrlFileListener() {

            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                FileDownloader.createAndStart(url, filePath, fileName);
            }


            @Override
            public void onDetectUrlFileExist(String url) {
                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {
                // No DownloadFileInfo exists here, so the requested languageCode is reported
                // instead of a parsed one.
                for (Map.Entry<String, DownloadListener> entry : listeners.entrySet()) {
                    entry.getValue().onDownloadFailed(languageCode);
                }
            }
        });
    }

    public void stopDownload(int languageCode)
    {
        // Uses the same URL as startDownload, so listeners later receive onDownloadStop through
        // the paused callback.
        FileDownloader.pause("https://downloads.example/app_api/v1/package/" + languageCode + ".zip");
    }

    public void deleteDownload(int languageCode)
    {
        FileDownloader.delete("https://downloads.example/app_api/v1/package/" + languageCode + ".zip", true, onDeleteDownloadFileListener);
    }

    /**
     * The holder class, and with it the instance, is initialised only on the first call; JVM class
     * initialisation runs it once even with concurrent callers.
     */
    public static LanguageDownloadController getInstance() {
        return LanguageDownloadControllerHolder.INSTANCE;
    }

    private static class LanguageDownloadControllerHolder {
        private static final LanguageDownloadController INSTANCE = new LanguageDownloadController();
    }

    /**
     * Takes the text before the first dot: a name like "3.zip" splits into "3" and "zip" and gives
     * 3. A first part that is not an integer makes parseInt throw NumberFormatException inside the
     * calling callback.
     */
    private int getLanguageCodeFromFileName(DownloadFileInfo file)
    {
        String[] names = file.getTempFileName().split("\\.");
        return Integer.parseInt(names[0]);
    }
}
