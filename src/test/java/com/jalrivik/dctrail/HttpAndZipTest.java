/*
 * Checks the app's HTTP helper, zip helper and asset copier against a local stub server and
 * temporary folders under Robolectric. Before each test the stub server is started, and
 * HttpRequestor's GETs and POSTs are then checked against the JSON the server returns and the
 * sample files it serves. A missing resource must give null on GET and an exception on POST, and a
 * download must write one media file byte for byte. ZipUtil must round-trip a folder.
 * CopyAssetsFiles reports on a listener from another thread, so its test waits for each report
 * before checking the files.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.CopyAssetsFiles;
import com.jalrivik.dctrail.utils.FileTools;
import com.jalrivik.dctrail.utils.HttpRequestor;
import com.jalrivik.dctrail.utils.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HttpRequestor against the stub server, ZipUtil and CopyAssetsFiles.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAndZipTest {
    /**
     * Base of every request URL; the tests expect it to reach the stub server that startServer
     * brings up.
     */
    private static final String API = "http://api.example/";
    private final HttpRequestor http = new HttpRequestor();

    /**
     * Runs before each test, so every request finds the stub server running.
     */
    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        // The answer's status.code must be 0, and its result array must equal the stub's
        // stations.json parsed as a JSON array.
        JSONObject stations = JSON.parseObject(http.doGet(API + "rest/api/station/list?appId=Android&appKey=YOUR_APP_KEY"));
        assertEquals(0, stations.getJSONObject("status").getIntValue("code"));
        assertEquals(JSON.parseArray(Files.readString(TestSupport.sampleFile("stations.json").toPath())), stations.getJSONArray("result"));

        // The map overload of doGet must give the same result array as the hand-built query string
        // above, so the parameters reach the server the same way.
        assertEquals("a GET, with its parameters in the query", stations.getJSONArray("result"),
                JSON.parseObject(http.doGet(API + "rest/api/station/list", Map.of("appId", "Android"))).getJSONArray("result"));
        // A tourist device's check answers accountType 1, read from the result object.
        String device = http.doGet(API + "app_api/v1/user/auto_device_check", Map.of("deviceToken", "device-tourist"));
        assertEquals(1, JSON.parseObject(device).getJSONObject("result").getIntValue("accountType"));

        String login = API + "app_api/v1/user/login_check";
        // The right password answers code 0 with a userToken beginning "ut-", and the wrong
        // password answers code 10012.
        JSONObject good = JSON.parseObject(http.doPost(login, Map.of("deviceToken", "d", "name", "guide02", "pwd", "newpass")));
        assertEquals(0, good.getIntValue("code"));
        assertTrue(good.getJSONObject("result").getString("userToken").startsWith("ut-"));
        JSONObject bad = JSON.parseObject(http.doPost(login, Map.of("deviceToken", "d", "name", "guide02", "pwd", "oldpass")));
        assertEquals(10012, bad.getIntValue("code"));
        // The password holds ü, "&", "=" and "+", which would split or change the form body if
        // sent raw. Code 0 shows the server read the whole value.
        assertEquals("form values are URL-encoded and counted in bytes", 0, JSON.parseObject(http.doPost(login,
                Map.of("deviceToken", "d", "name", "guide04", "pwd", "t\u00fcr & tor = 1+1"))).getIntValue("code"));
    }

    @Test
    public void missingResourcesAnswerNullOrThrow() {
        // On GET an unknown path gives null rather than an exception; the POST below must throw
        // instead.
        assertNull(http.doGet(API + "rest/api/nothing"));
        try {
            http.doPost(API + "app_api/v1/nothing", Map.of());
            fail("a 404 must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Response code is 404"));
        }
    }

    @Test
    public void downloadWritesTheFile() throws Exception {
        // The "audio" folder under the new temp folder is never created here, so the download
        // itself has to leave the file at that path.
        File target = new File(RuntimeEnvironment.getTempDirectory().create("download").toFile(), "audio/101.mp3");
        HttpRequestor.download("http://audio.example/app_api/v1/media/1/101.mp3", target.getPath());
        assertArrayEquals(Files.readAllBytes(TestSupport.sampleFile("media/1/101.mp3").toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void zipAndUnzipRoundTrip() throws Exception {
        File pack = new File(RuntimeEnvironment.getTempDirectory().create("zip").toFile(), "pack");
        new File(pack, "sub").mkdirs();
        Files.writeString(new File(pack, "a.txt").toPath(), "alpha");
        Files.writeString(new File(pack, "sub/b.txt").toPath(), "beta");

        // zip writes the archive next to the folder as pack.zip and returns that File.
        File zip = ZipUtil.zip(pack.getPath());
        assertEquals(new File(pack.getParent(), "pack.zip"), zip);
        // The folder is deleted first, so the checks below prove that unzip rebuilds it from the
        // archive, the "sub" folder included.
        FileTools.delFile(pack.getPath());
        assertFalse(pack.exists());
        ZipUtil.unzip(zip.getPath());
        assertEquals("alpha", Files.readString(new File(pack, "a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(pack, "sub/b.txt").toPath()));
        // A folder that does not exist gives null instead of an archive.
        assertNull(ZipUtil.zip(pack.getPath() + "-missing"));
    }

    @Test
    public void copyAssetsFilesCopiesAndUnzipsIntoFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The copier's reports arrive from another thread, so the list must take adds while await
        // polls its size.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        CopyAssetsFiles copier = new CopyAssetsFiles(results::add);

        // The app holds no zip asset: the copy step is shown with a plain one.
        copier.copyPageZipFromAssetsToStorage(activity, "page/json/test_data.json", "copied.zip");
        // Waits for the first report; the copy is then found in the cache folder under the name it
        // was given, with the asset's exact bytes.
        TestSupport.await(() -> results.size() == 1);
        try (InputStream asset = activity.getAssets().open("page/json/test_data.json")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(activity.getCacheDir(), "copied.zip").toPath()));
        }

        // Builds a page folder in FILE_PATH_CACHE, zips it to page.zip and deletes it. The
        // copier's unzip must then rebuild the page under filesDir.
        File page = new File(Constants.FILE_PATH_CACHE + "page/extra/hello.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<p>hello</p>");
        ZipUtil.zip(Constants.FILE_PATH_CACHE + "page");
        FileTools.delFile(Constants.FILE_PATH_CACHE + "page");
        copier.unzip(activity, "page.zip");
        TestSupport.await(() -> results.size() == 2);
        // Both steps reported true, in the order they ran.
        assertEquals(List.of(true, true), results);
        assertEquals("<p>hello</p>", Files.readString(new File(activity.getFilesDir(), "page/extra/hello.html").toPath()));
    }
}
