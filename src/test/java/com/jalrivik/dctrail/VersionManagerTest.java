/*
 * Robolectric tests of VersionManager.checkUpdate against the stub server's version.json. Each
 * check adds one Boolean to results through its callback, and the tests wait for it with
 * TestSupport.await. When an update is offered, the alert appears first and the download starts
 * only after its button is pressed. Two tests serve a copy of the sample data with the app code
 * raised, so each test starts with the sample data and switches back to it afterwards.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.utils.VersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VersionManager.checkUpdate asks the update server at most hourly; status 2 brings a new
 * page zip into files/, status 1 the new app and its install, status 0 nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    /**
     * A thread-safe list, polled by the tests until the callback has added its answer.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.server();
        // A plain Activity hosts the alert and starts the install intent.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void sampleData() {
        TestSupport.server();
    }

    private void checkUpdate() {
        VersionManager.getInstance(activity).checkUpdate(results::add);
    }

    /** Waits for the update alert and presses its one button. */
    private void pressUpdate() throws Exception {
        // The alert appears only once the server has answered, hence the wait.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("New version available.\nPlease update.", TestSupport.text(alert, R.id.alert_message));
        alert.findViewById(R.id.alert_ok_btn).performClick();
    }

    @Test
    public void newerPageIsDownloadedAndUnzippedThenNoCheckForAnHour() throws Exception {
        // With no page/version file, the sample offers page 1.0.3: the zip is kept in the cache
        // path and unzipped into files/page.
        checkUpdate();
        pressUpdate();
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertTrue(new File(Constants.FILE_PATH_CACHE + "page-1.0.3.zip").exists());
        assertEquals("1.0.3", Files.readString(new File(activity.getFilesDir(), "page/version").toPath()));
        assertTrue(new File(activity.getFilesDir(), "page/html/whats-new.html").exists());

        // A second check within the hour answers false straight away, so results hold both answers
        // without waiting.
        checkUpdate();
        assertEquals("answered at once, without the server", List.of(true, false), results);
    }

    /**
     * Raises appCode from 1 to 2 in a copy of version.json and names the apk file to fetch; this
     * only works while the file holds the exact text "appCode": 1, as replace changes nothing
     * otherwise.
     */
    private static void serveNewerApp(String apkFile) throws Exception {
        String version = Files.readString(TestSupport.sampleFile("version.json").toPath());
        TestSupport.serveChangedData(RuntimeEnvironment.getTempDirectory().create("appupdate").toFile(), "version.json",
                version.replace("\"appCode\": 1", "\"appCode\": 2").replace("dctrail-latest", apkFile));
    }

    @Test
    public void newerAppIsDownloadedAndInstalled() throws Exception {
        serveNewerApp("dctrail-latest");

        checkUpdate();
        pressUpdate();
        // The install intent opens the cached apk, whose bytes must equal the served file under
        // updates/.
        Intent install = TestSupport.awaitStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Constants.FILE_PATH_CACHE, "dctrail-latest.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(TestSupport.sampleFile("updates/dctrail-latest.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(List.of(true), results);
    }

    @Test
    public void failedDownloadAnswersFalseAndInstallsNothing() throws Exception {
        // No file named dctrail-missing is served, so the download fails: the answer is false and
        // no install starts.
        serveNewerApp("dctrail-missing");
        checkUpdate();
        pressUpdate();
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(List.of(false), results);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void currentVersionAnswersFalse() throws Exception {
        // A page version equal to the offered 1.0.3 means no alert and a false answer, yet the
        // check time is still stored.
        File version = new File(activity.getFilesDir(), "page/version");
        version.getParentFile().mkdirs();
        Files.writeString(version.toPath(), "1.0.3");
        checkUpdate();
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(List.of(false), results);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(DataStorage.getInstance().getLong(activity, "check_version_time") > 0);
    }
}
