/*
 * Downloads one language package zip on a background thread with HttpURLConnection, writes it to
 * filePath + code + ".zip", reports whole-percent progress, then unzips it and deletes the zip.
 * The connection, stream and file fields are shared with cancel, which may run on another thread
 * to close them, delete the partial zip and report onStop. The volatile isDownloading flag tells
 * the worker whether a later failure should still be reported. Each download call starts a new
 * thread and a new file.
 */
package com.jalrivik.dctrail.language;

import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.FileTools;
import com.jalrivik.dctrail.utils.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class LanguageZipDownloader {

    private final String filePath = Constants.STORAGE_PATH + "media/";

    public interface DownloadListener
    {
        void onStart(int languageCode);
        void onStop(int languageCode);
        void onSuccess(int languageCode);
        void onFail(int languageCode);
        void onProgressUpdate(int languageCode, int current);
    }

    /**
     * Set true only once the worker thread runs, so isDownloading() can still return false just
     * after download() returns.
     */
    private volatile boolean isDownloading;

    private InputStream inputStream;
    private HttpURLConnection urlConnection;
    private RandomAccessFile randomAccessFile;

    private DownloadListener listener;
    private int code;

    private String downloadUrl;

    public LanguageZipDownloader(int code, DownloadListener listener)
    {
        this.code = code;
        this.listener = listener;
        // The URL is fixed per instance, so another language needs another downloader.
        downloadUrl = "https://downloads.example/app_api/v1/package/" + code + ".zip";
    }

    public boolean isDownloading()
    {
        return isDownloading;
    }

    public void cancel(){
        // Cleared first, so that the worker, whose reading fails once the streams are closed,
        // reports no failure after the stop
        isDownloading = false;
        try {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if(inputStream != null)
            {
                inputStream.close();
            }

            if(randomAccessFile != null)
            {
                randomAccessFile.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs on the caller's thread even when nothing is downloading, and onStop is always
        // reported afterwards.
        FileTools.delFile(filePath + code + ".zip");
        listener.onStop(code);
    }

    public void download()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isDownloading = true;
                if (!FileTools.isFileExist(filePath)) {//若不存在，新建目录，可以在应用启动的时候创建
                    FileTools.createDir(filePath);
                }
                try {
                    listener.onStart(code);
                    // Cleared so that the finally block and cancel never close objects left over
                    // from an earlier run of this instance.
                    inputStream = null;
                    randomAccessFile = null;
                    urlConnection = null;
                    try {
                        URL url = new URL(downloadUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(10000);

                        File file = new File(filePath + code + ".zip");

                        if (!file.getParentFile().exists()) {//判断目录是否存在，不存在创建目录
                            file.getParentFile().mkdir();
                        }

                        // An existing file is deleted and recreated, so every run starts from byte
                        // zero with no resume.
                        if (file.exists()) {//判断文件是否存在，存在删除文件
                            file.delete();
                        }
                        file.createNewFile();//创建新文件

                        int  responseCode = urlConnection.getResponseCode();

                        if (responseCode >= 200 && responseCode < 300) {
                            inputStream = urlConnection.getInputStream();//网络连接成功状态下，获取输入流
                            byte[] buffer = new byte[1024 * 4];//每次读取的大小
                            int readLen = 0;
                            int length = urlConnection.getContentLength();//下载的文件大小

                            // "rwd" makes each write reach storage synchronously; getContentLength
                            // returns -1 when the length is unknown, which Math.max turns into a
                            // length of 0.
                            randomAccessFile = new RandomAccessFile(file, "rwd");
                            randomAccessFile.setLength(Math.max(length, 0));//设置RandomAccessFile大小

                            // One percent in bytes: a length of 250000 gives size 2500, so after
                            // 7500 bytes count is 3 and onProgressUpdate(3) fires once. Because
                            // size is truncated, count can pass 100: a length of 250 gives size 2
                            // and a final count of 125.
                            int size = length / 100;
                            int len = 0;
                            int old = 0;
                            while (-1 != (readLen = inputStream.read(buffer))) {
                                randomAccessFile.write(buffer, 0, readLen);
                                len += readLen;
                                // Under 100 bytes or of unknown length, no progress is counted
                                int count = size > 0 ? len / size : 0;
                                if(count >= 1 && count > old)
                                {
                                    old = count;
                                    listener.onProgressUpdate(code, count);
                                }
                            }
                            inputStream.close();
                            // Listeners hear of success before the zip is unzipped and deleted, so
                            // the extracted files may not exist yet when onSuccess runs.
                            listener.onSuccess(code);

                            ZipUtil.unzip(filePath + code + ".zip");

                            FileTools.delFile(filePath + code + ".zip");

                            isDownloading = false;
                        } else {

                                // A response outside 200 to 299 leaves the empty file created
                                // above in place.
                                listener.onFail(code);
                                isDownloading = false;
                        }
                    } finally {
                        // Runs after success, failure and exceptions alike, including when cancel
                        // has already closed these same objects.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (isDownloading) {
                        listener.onFail(code);
                    }
                    isDownloading = false;
                }
            }
        }).start();
    }


}
