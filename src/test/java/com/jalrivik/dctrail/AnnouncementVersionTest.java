/*
 * Robolectric tests of MainActivity against the sample server data. The announcement bar shows,
 * stores and rotates notices, opens the announcement page, and stays closed once closed. CharUtil
 * decodes notice text. The version alert appears for a newer server version, with or without a
 * skip button, but not for an equal or older one.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.await;
import static com.jalrivik.dctrail.TestSupport.sampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.utils.CharUtil;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.view.component.AnnouncementBar;
import com.jalrivik.dctrail.view.component.MenuBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The announcement bar, and the version check against the server's version.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same server setup runs before and after each test, so data changed by serveAppVersion is
     * not what the next test starts from.
     */
    @Before
    public void startServer() {
        TestSupport.server();
    }

    @After
    public void backToSampleData() {
        TestSupport.server();
    }

    @Test
    public void noticesFillTheBarRotateAndOpenTheAnnouncementPage() throws Exception {
        MainActivity main = TestSupport.launchMain();
        View bar = main.findViewById(R.id.bar_announcement);
        TextView label = (TextView) bar.findViewById(R.id.tv_label);
        JSONArray notices = (JSONArray) sampleData("notices.json");

        String first = "Buses run every 20 minutes, 9:00 & later until 18:00.";
        await(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(first, label.getText().toString());
        String stored = DataStorage.getInstance().getString(main, "announcement");
        assertEquals(notices, JSON.parseArray(stored));
        // Waiting 300 ms and then running the main looper shows that the first notice is not
        // replaced before its display time ends.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first notice stays for its 5 s", first, label.getText().toString());
        String second = "The Capitol stop moves one block north during events <Sat/Sun>.";
        await(() -> second.equals(label.getText().toString()));

        label.performClick();
        Intent page = TestSupport.nextStarted();
        assertEquals(ABaseActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("page/html/announcement.html"));
        // The page receives the stored notices JSON unchanged as its param.
        assertEquals(stored, page.getStringExtra("param"));

        View exclamation = main.findViewById(R.id.titleBar).findViewById(R.id.leftBtn);
        // The exclamation button in the title bar stays hidden while the bar is open, and it takes
        // the bar's place once the bar is closed.
        assertEquals(View.GONE, exclamation.getVisibility());
        bar.findViewById(R.id.bt_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, exclamation.getVisibility());
        assertEquals(R.drawable.exclamatory_mark, TestSupport.imageOf(exclamation.findViewById(R.id.leftImgBtn)));
        MenuBar menuBar = (MenuBar) main.findViewById(R.id.menuBar);
        // Switching menu tabs away and back must not reopen the closed bar.
        menuBar.clickTicketItem();
        menuBar.clickMapItem();
        assertEquals("a closed bar stays closed", View.GONE, bar.getVisibility());
        // The server form of the notices wraps the array under "result". setData is called twice
        // to check that repeated data does not add timers.
        String data = "{\"result\":" + notices + "}";
        ((AnnouncementBar) bar).setData(data); // new notices after a close
        ((AnnouncementBar) bar).setData(data);
        // After 5.5 s the label must stand on the second notice, so the two setData calls together
        // moved the rotation by one step only.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one step in 5 s, however often notices come", second, label.getText().toString());
        ((ViewGroup) bar.getParent()).removeView(bar);
        assertNull("a detached bar stops its timer", ReflectionHelpers.getField(bar, "myTimer"));
    }

    @Test
    public void noticeEntitiesAreTurnedBackOnce() {
        // &amp; is replaced last, so &amp;lt; becomes the literal text &lt; instead of <, and the
        // two-character \n becomes a newline.
        assertEquals("<a href=\"x\">Tom's & Jerry's</a>\n&lt;",
                CharUtil.returnChars("&lt;a href=&quot;x&quot;&gt;Tom&#39;s &amp; Jerry's&lt;/a&gt;\\n&amp;lt;"));
    }

    /**
     * Shared by the version tests, and returns the newest dialog once one exists.
     */
    private static AlertDialog awaitAlert() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("New Version", TestSupport.text(alert, R.id.alert_title));
        return alert;
    }

    @Test
    public void newerServerVersionOffersTheStoreOrSkip() throws Exception {
        // With the unchanged sample data the server version is newer and not forced, so the alert
        // offers a skip button.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog alert = awaitAlert();
        View skip = alert.findViewById(R.id.alert_left_btn);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertFalse(alert.isShowing());
        controller.pause().resume();
        // Resuming after a skip must not create a second dialog, so the latest dialog is still the
        // skipped one.
        assertEquals("no alert again on resume", alert, ShadowAlertDialog.getLatestAlertDialog());

        // The update button is clicked on the dismissed dialog's view and still opens the store
        // page for this package.
        alert.findViewById(R.id.alert_right_btn).performClick();
        Intent store = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalrivik.dctrail", store.getDataString());
    }

    private void serveAppVersion(String version, int isForce) throws Exception {
        JSONObject data = (JSONObject) sampleData("version.json");
        // Only app.version and app.isForce change, and the rest of version.json stays as in the
        // sample, served from a fresh temporary folder.
        data.getJSONObject("app").fluentPut("version", version).fluentPut("isForce", isForce);
        TestSupport.serveChangedData(tmp.newFolder(), "version.json", data.toJSONString());
    }

    @Test
    public void forcedUpdateHasNoSkipAndComesBackOnResume() throws Exception {
        serveAppVersion("1.0.1", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog alert = awaitAlert();
        assertEquals(View.GONE, alert.findViewById(R.id.alert_left_btn).getVisibility());
        alert.findViewById(R.id.alert_right_btn).performClick();
        assertFalse(alert.isShowing());

        // A forced update shows a new dialog on every resume, even after the update button closed
        // the last one.
        controller.pause().resume();
        AlertDialog again = awaitAlert();
        assertNotSame(alert, again);
        assertEquals(View.GONE, again.findViewById(R.id.alert_left_btn).getVisibility());
    }

    @Test
    public void serverVersionEqualOrOlderThanTheAppsShowsNoAlert() throws Exception {
        // 1.0.0 is the app's own version and the other two are older. isForce is 1 in each round,
        // so even a forced update stays hidden when the server version is not newer.
        for (String version : new String[] {"1.0.0", "0.9.9", "0.11.0"}) {
            serveAppVersion(version, 1);
            // Clearing the log makes the await below match only this round's version check.
            ShadowLog.clear();
            Robolectric.buildActivity(MainActivity.class).setup();
            // the check logs the server's answer just before handing it to the main thread
            await(() -> ShadowLog.getLogsForTag("dctrails-info").stream()
                    .anyMatch(log -> log.msg.contains("check_version?appId=Android={")));
            // Idling runs the main-thread handling of the answer before checking that no dialog
            // appeared.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
