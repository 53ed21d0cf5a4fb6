/*
 * Drives the bridge's language calls as the language page makes them, and checks the JavaScript
 * each call sends back, the files under the media folder and the language map kept in DataStorage.
 * Each test starts the stub server and opens a Page on the language page; afterwards the server is
 * restarted with sample data and the media folder removed, since some tests serve other data.
 * Answers are read from the URLs the page loaded. Downloads run on other threads, so tests wait
 * for a given JavaScript call or listener event. The last three tests use LanguageZipDownloader
 * directly, with an Events recorder.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.language.LanguageZipDownloader;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.utils.FileTools;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The language calls of the bridge as language.html makes them, the language
 * packs (LanguageDownloadController through the file downloader, and LanguageZipDownloader), and
 * the language map they keep in DataStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackTest {
    /**
     * Pack n unpacks into media/n here, and its zip is media/n.zip while it downloads.
     */
    private static final String MEDIA = Constants.STORAGE_PATH + "media/";

    private ABaseActivity activity;
    private Page page;

    @Before
    public void openLanguagePage() {
        server();
        page = basePage(new Intent().putExtra("url", Constants.PAGE_ROOT + Constants.LANGUAGE_PAGE));
        activity = (ABaseActivity) page.getContext();
    }

    @After
    public void sampleDataAndNoPacks() {
        // Restarting the server brings back the sample data after a test that served another
        // folder. Deleting MEDIA keeps a pack from one test from counting as present in the next.
        server();
        FileTools.delFile(MEDIA);
    }

    /**
     * A data folder whose pack 3 is an 8 MB file: the server takes long enough to zip it that a
     * download can be stopped half way.
     */
    private static void serveBigPack() throws Exception {
        Path pack = RuntimeEnvironment.getTempDirectory().create("bigpack");
        // 8 << 20 bytes is 8 MiB. Random bytes keep the zip large, and the fixed seed gives the
        // same bytes on every run.
        byte[] noise = new byte[8 << 20];
        new Random(3).nextBytes(noise);
        Files.createDirectories(pack.resolve("media/3"));
        Files.write(pack.resolve("media/3/big.bin"), noise);
        StubServer.start(pack.toFile());
    }

    private void awaitJs(String call) throws Exception {
        // Matches the exact loaded URL, for example "javascript:Global.onDownloadStart(3);".
        await(() -> loadedUrls(page).contains("javascript:" + call));
    }

    private JSONObject languageMap() {
        return DataStorage.getInstance().getLanguageMap(activity);
    }

    private static byte[] stubMedia(String path) throws Exception {
        return Files.readAllBytes(sampleFile("media/" + path).toPath());
    }

    @Test
    public void defaultLanguageComesFromTheSystemUntilSet() {
        Locale system = Locale.getDefault();
        // The locale is changed only around the first call and restored in finally, so later tests
        // see the system locale even if the call throws.
        try {
            Locale.setDefault(Locale.FRANCE);
            call(page, "getDefaultLanguage", "{'callBack':'languageDefault'}");
        } finally {
            Locale.setDefault(system);
        }
        String answer = last(page);
        // The answer has the form languageDefault(code, 'json'), and the French locale picks code
        // 3. The JSON between the first and last quote is the whole map, with keys 1 to 4.
        assertTrue(answer, answer.startsWith("javascript:languageDefault(3, '") && answer.endsWith("');"));
        JSONObject map = JSON.parseObject(answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\'')));
        assertEquals("[1, 2, 3, 4]", map.keySet().stream().sorted().toList().toString());
        assertEquals("Français", map.getJSONObject("3").getString("name"));

        // Code 2 becomes the answer once set. Setting code 0 makes the next answer 1.
        call(page, "setDefaultLanguage", "{'code':2}");
        call(page, "getDefaultLanguage", "{'callBack':'languageDefault'}");
        assertTrue(last(page).startsWith("javascript:languageDefault(2, '"));
        call(page, "setDefaultLanguage", "{'code':0}");
        call(page, "getDefaultLanguage", "{'callBack':'languageDefault'}");
        assertTrue(last(page).startsWith("javascript:languageDefault(1, '"));
    }

    @Test
    public void packIsDownloadedUnpackedReportedAndDeleted() throws Exception {
        // The answer is callBack(code, 0 or 1). A missing folder gives 0, and so does the empty
        // folder 4, so a pack needs content to count.
        call(page, "isLanguageZipExit", "{'code':2,'callBack':'zipExist'}");
        assertEquals("javascript:zipExist(2,0);", last(page));
        new File(MEDIA + "4").mkdirs();
        call(page, "isLanguageZipExit", "{'code':4,'callBack':'zipExist'}");
        assertEquals("an empty folder is no pack", "javascript:zipExist(4,0);", last(page));

        call(page, "startDownLoadLanguageZip", "{'code':2}");
        awaitJs("Global.onDownloadSuccess(2);");
        // The start, the 100 percent update and the success must appear in that order among the
        // loaded URLs.
        int start = loadedUrls(page).indexOf("javascript:Global.onDownloadStart(2);");
        int done = loadedUrls(page).indexOf("javascript:Global.onDownloadUpdate(2, 100);");
        assertTrue(start >= 0 && done > start && done < loadedUrls(page).indexOf("javascript:Global.onDownloadSuccess(2);"));
        assertArrayEquals(stubMedia("2/103.mp3"), Files.readAllBytes(new File(MEDIA + "2/103.mp3").toPath()));
        // Once unpacked, the zip is gone and the mp3 has the stub's exact bytes.
        assertFalse(new File(MEDIA + "2.zip").exists());
        call(page, "isLanguageZipExit", "{'code':2,'callBack':'zipExist'}");
        assertEquals("javascript:zipExist(2,1);", last(page));

        // Deleting removes the folder and resets downloadingSize to "0" in the map, so the pack
        // reads as absent again.
        call(page, "deleteLanguageZip", "{'code':2}");
        assertFalse(new File(MEDIA + "2").exists());
        assertEquals("0", languageMap().getJSONObject("2").getString("downloadingSize"));
        call(page, "isLanguageZipExit", "{'code':2,'callBack':'zipExist'}");
        assertEquals("javascript:zipExist(2,0);", last(page));
    }

    @Test
    public void stoppedDownloadIsPausedAndItsProgressKept() throws Exception {
        // The slow 8 MiB pack lets the stop arrive before the download ends.
        serveBigPack();
        call(page, "startDownLoadLanguageZip", "{'code':3}");
        awaitJs("Global.onDownloadStart(3);");
        // The page sends downloadingSize '37' with the stop. That value is kept in the map,
        // nothing is unpacked and no success is reported.
        call(page, "stopDownLoadLanguageZip", "{'code':3,'downloadingSize':'37'}");
        awaitJs("Global.onDownloadStop(3);");
        assertFalse(loadedUrls(page).contains("javascript:Global.onDownloadSuccess(3);"));
        assertFalse(new File(MEDIA + "3").exists());
        assertEquals("37", languageMap().getJSONObject("3").getString("downloadingSize"));

        // Deleting resets the kept progress to "0" even though no pack folder exists.
        call(page, "deleteLanguageZip", "{'code':3}");
        assertEquals("0", languageMap().getJSONObject("3").getString("downloadingSize"));
    }

    @Test
    public void storagePermissionAndMobileNetworkAreAnswered() throws Exception {
        // The storage answer is 0 when the permission is denied and 1 once it is granted.
        shadowOf(activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call(page, "checkStoragePermission", "{'callBack':'storage'}");
        assertEquals("javascript:storage(0);", last(page));
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call(page, "checkStoragePermission", "{'callBack':'storage'}");
        assertEquals("javascript:storage(1);", last(page));

        // isMobileConnected answers 0 on a Wi-Fi network and 1 on a mobile one, per the active
        // network info set here.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        call(page, "isMobileConnected", "{'callBack':'mobile'}");
        assertEquals("javascript:mobile(0);", last(page));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        call(page, "isMobileConnected", "{'callBack':'mobile'}");
        assertEquals("javascript:mobile(1);", last(page));

        // The alert's right button closes it and opens the app's details screen in Settings.
        call(page, "showPermissionAlert", "{}");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("SD Card is unavailable", text(alert, R.id.alert_title));
        alert.findViewById(R.id.alert_right_btn).performClick();
        assertFalse(alert.isShowing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void languageMapIsSeededAndUpdatedByCode() {
        // Four languages are seeded. size is the string "92.9", and downloadingSize starts at 0.
        JSONObject map = languageMap();
        assertEquals(4, map.size());
        assertEquals("中文", map.getJSONObject("2").getString("name"));
        assertEquals("92.9", map.getJSONObject("2").getString("size"));
        assertEquals(0, map.getJSONObject("2").getIntValue("downloadingSize"));
        // The map is stored as a string under "dctrails-language-data", so it can be read raw.
        assertTrue(DataStorage.getInstance().getString(activity, "dctrails-language-data").contains("Español"));

        // Updating code 4 with "55" stores that string. Updating code 1 with null makes
        // downloadingSize read as 0, and an unknown code such as 9 gives null.
        DataStorage.getInstance().updateLanguageDataByCode(activity, 4, "55");
        DataStorage.getInstance().updateLanguageDataByCode(activity, 1, null);
        assertEquals("55", DataStorage.getInstance().getLanguageDataByCode(activity, 4).getString("downloadingSize"));
        assertEquals(0, DataStorage.getInstance().getLanguageDataByCode(activity, 1).getIntValue("downloadingSize"));
        assertNull(DataStorage.getInstance().getLanguageDataByCode(activity, 9));
    }

    /** Records what a LanguageZipDownloader reports, from its own thread. */
    private static class Events implements LanguageZipDownloader.DownloadListener {
        /**
         * Events are kept as strings in arrival order. The downloader adds to the list from its
         * thread while the test thread reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * When set, the first progress report cancels this downloader; it is then cleared, so
         * later reports cancel nothing.
         */
        LanguageZipDownloader cancelOnProgress;

        public void onStart(int code) { seen.add("start " + code); }
        public void onStop(int code) { seen.add("stop " + code); }
        public void onSuccess(int code) { seen.add("success " + code); }
        public void onFail(int code) { seen.add("fail " + code); }
        public void onProgressUpdate(int code, int current) {
            seen.add("progress " + current);
            if (cancelOnProgress != null) {
                cancelOnProgress.cancel();
                cancelOnProgress = null;
            }
        }
    }

    @Test
    public void zipDownloaderUnpacksOnePackWithProgress() throws Exception {
        Events events = new Events();
        // Pack 1 comes from the sample data the stub server serves.
        LanguageZipDownloader downloader = new LanguageZipDownloader(1, events);
        downloader.download();
        File zip = new File(MEDIA + "1.zip");
        // Also waits for the zip to be removed and the downloader to go idle, so cleanup has
        // finished before the files are checked.
        await(() -> events.seen.contains("success 1") && !zip.exists() && !downloader.isDownloading());
        // After start, any number of progress reports may come, but the last must be a three-digit
        // value from 100 to 199, directly before the success.
        assertTrue(events.seen.toString(), events.seen.toString().matches("\\[start 1, (progress \\d+, )*progress 1\\d\\d, success 1]"));
        assertArrayEquals(stubMedia("1/104.mp3"), Files.readAllBytes(new File(MEDIA + "1/104.mp3").toPath()));
    }

    @Test
    public void zipDownloaderCancelledHalfWayStopsAndRemovesTheZip() throws Exception {
        serveBigPack();
        Events events = new Events();
        LanguageZipDownloader downloader = new LanguageZipDownloader(3, events);
        // Cancels at the first progress report, while the big pack is still coming.
        events.cancelOnProgress = downloader;
        downloader.download();
        await(() -> events.seen.contains("stop 3"));
        Thread.sleep(300); // the download thread ends with no failure reported
        // Exactly one progress report, of 1, then stop, with nothing after it in the 300 ms wait.
        assertEquals("[start 3, progress 1, stop 3]", events.seen.toString());
        assertFalse(downloader.isDownloading());
        assertFalse(new File(MEDIA + "3.zip").exists());
        assertFalse(new File(MEDIA + "3").exists());
    }

    @Test
    public void zipDownloaderReportsAMissingPackAndTakesOneUnder100Bytes() throws Exception {
        Path tiny = RuntimeEnvironment.getTempDirectory().create("tinypack");
        Files.createDirectories(tiny.resolve("media/7")); // an empty zip, 22 bytes
        StubServer.start(tiny.toFile());
        Events events = new Events();
        // Code 9 is not served and reports fail. Code 7's 22-byte zip is accepted and reports
        // success, four events in all.
        new LanguageZipDownloader(9, events).download();
        await(() -> events.seen.contains("fail 9"));
        new LanguageZipDownloader(7, events).download();
        await(() -> events.seen.size() == 4);
        assertEquals("[start 9, fail 9, start 7, success 7]", events.seen.toString());
    }
}
