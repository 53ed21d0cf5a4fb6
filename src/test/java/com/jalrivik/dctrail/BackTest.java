/*
 * Checks MainActivity's back handling. With fragment pages open, back pops the top page and sends
 * javascript:Global.onReload(); to whatever is now on top: the page below, or the tab's web view
 * once no pages remain. With no pages, the first press shows an exit prompt. A second press within
 * two seconds finishes the activity and stops audio. Each test starts the test server, stops the
 * shared audio controller and launches the activity.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.utils.FragmentStack;
import com.jalrivik.dctrail.view.component.MenuBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Back pops the fragment pages, reloading what is below; with none it asks, then leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private static final String RELOAD = "javascript:Global.onReload();";
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        TestSupport.server();
        AudioPlayerController.getInstance().stop();
        main = TestSupport.launchMain();
    }

    @Test
    public void backPopsPagesAndReloadsTheOneBelowThenTheTabPage() {
        ((MenuBar) main.findViewById(R.id.menuBar)).clickExploreItem();
        WebView explore = (WebView) ((ViewGroup) main.findViewById(R.id.viewContent)).getChildAt(0);
        // Two pages are stacked, station above attraction, each opened with its own id in the
        // final params string.
        main.openView("/html/attraction.html", "", 0, 1, 0, null, 1, 0, "{\"id\":1}");
        ABaseFragment attraction = TestSupport.topFragment(main);
        main.openView("/html/station.html", "", 0, 1, 0, null, 1, 0, "{\"id\":2}");
        // Both URL lists are cleared first, so any reload found later came from a back press and
        // not from loading.
        TestSupport.loadedUrls(TestSupport.page(attraction)).clear();
        TestSupport.loadedUrls(explore).clear();

        main.onBackPressed();
        assertSame(attraction, FragmentStack.getCurrentFragment());
        assertTrue(TestSupport.loadedUrls(TestSupport.page(attraction)).contains(RELOAD));
        // Only the newly exposed page is reloaded; the tab page under it is not.
        assertFalse(TestSupport.loadedUrls(explore).contains(RELOAD));

        main.onBackPressed();
        // After the last page is popped the stack is empty and the fragment container has no
        // children. The tab page reloads and the activity stays open.
        assertEquals(null, FragmentStack.getCurrentFragment());
        assertTrue(TestSupport.loadedUrls(explore).contains(RELOAD));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.fragmentContent)).getChildCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backWithNoPageAsksFirstThenStopsAudioAndLeaves() throws Exception {
        TestSupport.streamable(101);
        // Audio is started first so the test can show that the prompt leaves it playing and that
        // exiting stops it.
        AudioPlayerController.getInstance().play(101, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertTrue(AudioPlayerController.getInstance().isPlaying());

        Thread.sleep(2100); // the app times the 2 s with the real clock
        // Clearing the toasts ensures that the toast read next comes from this press.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("after 2 s it asks again", "Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A press within two seconds of the last prompt finishes the activity and stops the audio.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(AudioPlayerController.getInstance().isPlaying());
    }
}
