/*
 * Launches LauncherActivity under Robolectric against the stub server and checks a first launch
 * and a later one. The first launch copies the pages into the files folder and sets three stored
 * values: the copy flag, the guide flag and a code of 1. It then starts MainActivity, which shows
 * the guide page in its WebView and brings up the map and menu bar. A second launch in the same
 * test finds those values and starts MainActivity at once, with no copy and no guide.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jalrivik.dctrail.activity.LauncherActivity;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.utils.DataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

/**
 * The start: LauncherActivity copies the pages and opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void firstLaunchCopiesPagesThenOpensMainWithGuide() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits until the launcher starts its next activity, which comes only after the pages are
        // copied.
        Intent next = TestSupport.awaitStartedActivity(launcher);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(TestSupport.filesDir(), "page/html/ticket/ticket-index.html").exists());
        assertTrue(DataStorage.getInstance().getBoolean(launcher, "copyComplateFlag"));
        assertTrue(DataStorage.getInstance().getBoolean(launcher, "showGuide"));
        // The stored copy code is 1 after the first copy.
        assertEquals(1, DataStorage.getInstance().getInt(launcher, "asseets_code"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView guide = (WebView) main.findViewById(R.id.guidePage);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide WebView's first loaded URL is the copied guide.html under the files folder.
        assertTrue(TestSupport.loadedUrls(guide).get(0).endsWith("/files/page/html/guide.html"));
        // Waits for the map before looking for the menu bar.
        TestSupport.await(() -> TestSupport.map(main) != null);
        assertNotNull(main.findViewById(R.id.menuBar));
    }

    @Test
    public void laterLaunchOfSameVersionSkipsCopyAndGuide() throws Exception {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.awaitStartedActivity(first);
        // A file the copy never makes: if the second launch copied again, the old page folder and
        // this marker would be gone.
        File marker = new File(TestSupport.filesDir(), "page/marker");
        assertTrue(marker.createNewFile());

        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Read at once with no wait: with no copy to make, the second launcher starts MainActivity
        // during setup.
        Intent next = Shadows.shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("no new copy deletes the old one", marker.exists());
        // The guide flag is now false, so MainActivity hides the guide page.
        assertFalse(DataStorage.getInstance().getBoolean(second, "showGuide"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.guidePage).getVisibility());
    }
}
