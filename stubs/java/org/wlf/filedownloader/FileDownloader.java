// Stand-in for the file downloader library's FileDownloader: a small real HTTP downloader.
// Transfers run on a pool of configDownloadTaskSize threads with HttpURLConnection, writing
// <dir>/<fileName>.temp (resumable with a Range request) and renaming it to <dir>/<fileName> when
// done. Records live in memory only. All listener callbacks are posted to the main looper (run
// inline on the calling thread when there is no main looper, e.g. on a plain JVM).
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;

import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener.DeleteDownloadFileFailReason;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener.DetectBigUrlFileFailReason;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads each url as a Task on the fixed pool that init builds. detect, createAndStart and
 * start throw IllegalStateException until init has run. records, tasks and lastOps are keyed by
 * url. Each new Task or delete takes that url's latest latch from lastOps and waits on it, so
 * operations on one url run one after another. A Task resumes with a Range request from the temp
 * file's length. It treats 200 as a restart and accepts 206 only when Content-Range starts at that
 * offset. It then streams into the temp file and renames the file when the byte count matches.
 * Every status change is handed to all registered listeners through post, which runs on the main
 * looper when one exists.
 */
public final class FileDownloader {
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    private static volatile FileDownloadConfiguration config;
    private static ExecutorService downloadExecutor;
    private static final ExecutorService background = Executors.newCachedThreadPool(daemon("FileDownloader-bg"));
    private static final List<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, DownloadFileInfo> records = new ConcurrentHashMap<>();
    private static final Map<String, Long> detectedSizes = new ConcurrentHashMap<>();
    private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    // The latest operation (download or delete) on each url; a new one waits for it to end.
    private static final Map<String, CountDownLatch> lastOps = new ConcurrentHashMap<>();

    private FileDownloader() {
    }

    public static synchronized void init(FileDownloadConfiguration configuration) {
        config = configuration;
        if (downloadExecutor != null) downloadExecutor.shutdown();
        downloadExecutor = Executors.newFixedThreadPool(configuration.downloadTaskSize, daemon("FileDownloader-download"));
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Learns a new url's file name and size on a background thread; reports on the main thread. */
    public static void detect(final String url, final OnDetectBigUrlFileListener listener) {
        checkInit();
        if (records.containsKey(url)) {
            post(() -> listener.onDetectUrlFileExist(url));
            return;
        }
        final String saveDir = config.fileDownloadDir;
        background.execute(() -> {
            DetectBigUrlFileFailReason failure;
            try {
                URL u = httpUrl(url);
                long[] codeAndSize = probe(u, "HEAD");
                if (codeAndSize[0] / 100 != 2) codeAndSize = probe(u, "GET");
                if (codeAndSize[0] / 100 == 2) {
                    final String fileName = fileNameOf(u);
                    final long size = codeAndSize[1];
                    detectedSizes.put(url, size);
                    log("detected " + url + ": " + fileName + ", " + size + " bytes");
                    post(() -> listener.onDetectNewDownloadFile(url, fileName, saveDir, size));
                    return;
                }
                failure = new DetectBigUrlFileFailReason("HTTP " + codeAndSize[0] + " for " + url,
                        DetectBigUrlFileFailReason.TYPE_HTTP_ERROR, null);
            } catch (MalformedURLException e) {
                failure = new DetectBigUrlFileFailReason("illegal url " + url, DetectBigUrlFileFailReason.TYPE_URL_ILLEGAL, e);
            } catch (IOException e) {
                failure = new DetectBigUrlFileFailReason(String.valueOf(e), DetectBigUrlFileFailReason.TYPE_IO_ERROR, e);
            }
            log("detect failed: " + failure.getMessage());
            final DetectBigUrlFileFailReason reason = failure;
            post(() -> listener.onDetectUrlFileFailed(url, reason));
        });
    }

    /** Records a new download of url into saveDir/fileName and starts it (a known url is just started). */
    public static void createAndStart(String url, String saveDir, String fileName) {
        checkInit();
        synchronized (FileDownloader.class) {
            if (records.containsKey(url)) {
                start(url);
                return;
            }
            String dir = saveDir != null ? saveDir : config.fileDownloadDir;
            String name = fileName;
            if (name == null) {
                try {
                    name = fileNameOf(new URL(url));
                } catch (MalformedURLException e) {
                    name = "download";
                }
            }
            Long size = detectedSizes.remove(url);
            DownloadFileInfo info = new DownloadFileInfo(url, dir, name, size == null ? -1 : size);
            records.put(url, info);
            enqueue(info, false);
        }
    }

    /** Resumes a known download from its temp file; ignored if unknown or already waiting/running. */
    public static void start(String url) {
        checkInit();
        synchronized (FileDownloader.class) {
            final DownloadFileInfo info = records.get(url);
            if (info == null) {
                log("start: unknown url " + url);
                return;
            }
            Task running = tasks.get(url);
            if (running != null && !running.isFinished()) return;
            if (info.status == DownloadFileInfo.STATUS_COMPLETED && new File(info.getFilePath()).exists()) {
                post(() -> { for (OnFileDownloadStatusListener l : listeners) l.onFileDownloadStatusCompleted(info); });
                return;
            }
            // a completed download whose file is gone is fetched again from the start
            enqueue(info, info.status != DownloadFileInfo.STATUS_COMPLETED);
        }
    }

    /** Stops the transfer, keeping the temp file; Paused is reported once it has stopped. */
    public static void pause(String url) {
        Task task = tasks.get(url);
        if (task != null) task.stop();
    }

    /** Pauses if running, forgets url, deletes its temp and final files if asked. */
    public static void delete(final String url, final boolean deleteDownloadedFile, final OnDeleteDownloadFileListener listener) {
        final DownloadFileInfo info;
        final Task task;
        final CountDownLatch previous;
        final CountDownLatch mine = new CountDownLatch(1);
        synchronized (FileDownloader.class) {
            info = records.remove(url);
            if (info == null) {
                final DeleteDownloadFileFailReason reason = new DeleteDownloadFileFailReason("unknown url " + url,
                        DeleteDownloadFileFailReason.TYPE_FILE_RECORD_NOT_EXIST, null);
                if (listener != null) post(() -> listener.onDeleteDownloadFileFailed(null, reason));
                return;
            }
            detectedSizes.remove(url);
            task = tasks.remove(url);
            previous = lastOps.put(url, mine);
        }
        if (listener != null) post(() -> listener.onDeleteDownloadFilePrepared(info));
        if (task != null) task.stop();
        background.execute(() -> {
            try {
                if (previous != null) previous.await();
                boolean ok = true;
                if (deleteDownloadedFile) {
                    ok = deleteIfExists(new File(info.getTempFilePath())) & deleteIfExists(new File(info.getFilePath()));
                }
                log("deleted " + url + (ok ? "" : " (some file could not be deleted)"));
                if (listener == null) return;
                if (ok) {
                    post(() -> listener.onDeleteDownloadFileSuccess(info));
                } else {
                    final DeleteDownloadFileFailReason reason = new DeleteDownloadFileFailReason(
                            "could not delete the files of " + url, DeleteDownloadFileFailReason.TYPE_IO_ERROR, null);
                    post(() -> listener.onDeleteDownloadFileFailed(info, reason));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mine.countDown();
                lastOps.remove(url, mine);
            }
        });
    }

    // ---- internals ----

    private static void enqueue(DownloadFileInfo info, boolean resume) {
        Task task = new Task(info, resume, lastOps.get(info.getUrl()));
        tasks.put(info.getUrl(), task);
        lastOps.put(info.getUrl(), task.done);
        info.status = DownloadFileInfo.STATUS_WAITING;
        post(() -> { for (OnFileDownloadStatusListener l : listeners) l.onFileDownloadStatusWaiting(info); });
        downloadExecutor.execute(task);
    }

    private static final class Task implements Runnable {
        private static final int QUEUED = 0, RUNNING = 1, FINISHED = 2;
        final DownloadFileInfo info;
        final boolean resume;
        final CountDownLatch previous;
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger phase = new AtomicInteger(QUEUED);
        volatile boolean stopRequested;
        volatile HttpURLConnection connection;

        Task(DownloadFileInfo info, boolean resume, CountDownLatch previous) {
            this.info = info;
            this.resume = resume;
            this.previous = previous;
        }

        boolean isFinished() {
            return done.getCount() == 0;
        }

        void stop() {
            stopRequested = true;
            if (phase.compareAndSet(QUEUED, FINISHED)) {
                paused();
                done.countDown();
                return;
            }
            final HttpURLConnection c = connection;
            if (c != null) background.execute(c::disconnect);
        }

        @Override
        public void run() {
            if (!phase.compareAndSet(QUEUED, RUNNING)) return;
            try {
                if (previous != null) previous.await();
                download();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                paused();
            } finally {
                phase.set(FINISHED);
                done.countDown();
            }
        }

        private void download() {
            if (stopRequested) {
                paused();
                return;
            }
            status(DownloadFileInfo.STATUS_PREPARING);
            each(l -> l.onFileDownloadStatusPreparing(info));
            File temp = new File(info.getTempFilePath());
            File dir = temp.getParentFile();
            if (dir != null) dir.mkdirs();
            long offset = resume && temp.exists() ? temp.length() : 0;
            HttpURLConnection c = null;
            try {
                URL url = httpUrl(info.getUrl());
                boolean alreadyComplete = false;
                long total;
                while (true) {
                    c = open(url, "GET", offset);
                    connection = c;
                    if (stopRequested) throw new IOException("stopped");
                    int code = c.getResponseCode();
                    long length = c.getContentLengthLong();
                    if (code == 200) {
                        offset = 0;
                        total = length;
                        break;
                    }
                    if (code == 206) {
                        long[] range = parseContentRange(c.getHeaderField("Content-Range"));
                        if (range == null || range[0] == offset) {
                            total = range != null && range[1] >= 0 ? range[1] : (length >= 0 ? offset + length : -1);
                            break;
                        }
                    } else if (code == 416 && offset > 0 && offset == info.fileSize) {
                        total = offset;
                        alreadyComplete = true;
                        break;
                    }
                    c.disconnect();
                    if (offset > 0 && (code == 206 || code == 416)) {
                        offset = 0; // the server can't continue where we are: start over
                        continue;
                    }
                    failed(new FileDownloadStatusFailReason("HTTP " + code + " for " + info.getUrl(),
                            FileDownloadStatusFailReason.TYPE_HTTP_ERROR, null));
                    return;
                }
                if (total >= 0) info.fileSize = total;
                info.downloadedSize = offset;
                status(DownloadFileInfo.STATUS_PREPARED);
                each(l -> l.onFileDownloadStatusPrepared(info));
                if (!alreadyComplete) transfer(c, temp, offset > 0);
                if (stopRequested) {
                    paused();
                    return;
                }
                if (info.fileSize >= 0 && info.downloadedSize != info.fileSize) {
                    if (info.downloadedSize > info.fileSize) temp.delete();
                    failed(new FileDownloadStatusFailReason("got " + info.downloadedSize + " of " + info.fileSize
                            + " bytes", FileDownloadStatusFailReason.TYPE_SIZE_MISMATCH, null));
                    return;
                }
                if (info.fileSize < 0) info.fileSize = info.downloadedSize;
                File target = new File(info.getFilePath());
                if (target.exists()) target.delete();
                if (!temp.renameTo(target)) throw new IOException("could not rename " + temp + " to " + target);
                status(DownloadFileInfo.STATUS_COMPLETED);
                log("completed " + info);
                each(l -> l.onFileDownloadStatusCompleted(info));
            } catch (IOException | RuntimeException e) {
                // a disconnect while the response is awaited can surface as a RuntimeException
                if (stopRequested) paused();
                else failed(new FileDownloadStatusFailReason(String.valueOf(e), FileDownloadStatusFailReason.TYPE_IO_ERROR, e));
            } finally {
                connection = null;
                if (c != null) c.disconnect();
            }
        }

        private void transfer(HttpURLConnection c, File temp, boolean append) throws IOException {
            long lastTime = System.currentTimeMillis();
            long lastBytes = info.downloadedSize;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while (!stopRequested && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    info.downloadedSize += n;
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                        progress(info.downloadedSize - lastBytes, now - lastTime);
                        lastTime = now;
                        lastBytes = info.downloadedSize;
                    }
                }
            }
            if (!stopRequested && info.downloadedSize != lastBytes) {
                progress(info.downloadedSize - lastBytes, System.currentTimeMillis() - lastTime);
            }
        }

        private void progress(long bytes, long millis) {
            final float speed = bytes / 1024f / (Math.max(millis, 1) / 1000f);
            long size = info.fileSize;
            final long remaining = size > 0 && speed > 0 ? (long) ((size - info.downloadedSize) / 1024f / speed) : -1;
            status(DownloadFileInfo.STATUS_DOWNLOADING);
            each(l -> l.onFileDownloadStatusDownloading(info, speed, remaining));
        }

        private void paused() {
            status(DownloadFileInfo.STATUS_PAUSED);
            log("paused " + info);
            each(l -> l.onFileDownloadStatusPaused(info));
        }

        private void failed(final FileDownloadStatusFailReason reason) {
            status(DownloadFileInfo.STATUS_ERROR);
            log("failed " + info + ": " + reason.getMessage());
            each(l -> l.onFileDownloadStatusFailed(info.getUrl(), info, reason));
        }

        private void status(int status) {
            info.status = status;
        }
    }

    private interface Call {
        void on(OnFileDownloadStatusListener listener);
    }

    private static void each(final Call call) {
        post(() -> { for (OnFileDownloadStatusListener l : listeners) call.on(l); });
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    private static HttpURLConnection open(URL url, String method, long offset) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        return c;
    }

    /** {response code, Content-Length (-1 if unknown)}; HEAD errors count as code -1. */
    private static long[] probe(URL url, String method) throws IOException {
        HttpURLConnection c = open(url, method, 0);
        try {
            int code = c.getResponseCode();
            return new long[]{code, c.getContentLengthLong()};
        } catch (IOException e) {
            if ("HEAD".equals(method)) return new long[]{-1, -1};
            throw e;
        } finally {
            c.disconnect();
        }
    }

    private static URL httpUrl(String url) throws MalformedURLException {
        if (url == null) throw new MalformedURLException("null url");
        URL u = new URL(url);
        if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
            throw new MalformedURLException("not an http url: " + url);
        }
        return u;
    }

    private static String fileNameOf(URL url) {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "download" : name;
    }

    /** "bytes start-end/total" → {start, total (-1 if "*")}, or null if absent or unreadable. */
    private static long[] parseContentRange(String header) {
        if (header == null) return null;
        try {
            String s = header.trim();
            if (s.startsWith("bytes")) s = s.substring(5).trim();
            int dash = s.indexOf('-'), slash = s.indexOf('/');
            long start = Long.parseLong(s.substring(0, dash).trim());
            String total = s.substring(slash + 1).trim();
            return new long[]{start, "*".equals(total) ? -1 : Long.parseLong(total)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean deleteIfExists(File file) {
        return !file.exists() || file.delete();
    }

    private static void checkInit() {
        if (config == null) throw new IllegalStateException("FileDownloader.init(...) was not called");
    }

    private static void log(String message) {
        FileDownloadConfiguration c = config;
        if (c != null && c.debugMode) System.out.println("FileDownloader: " + message);
    }

    private static ThreadFactory daemon(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
