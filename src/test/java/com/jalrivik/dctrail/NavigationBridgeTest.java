/*
 * Calls bridge methods by name with single-quoted JSON, as a page would, and checks where each
 * call leads. openPage starts ABaseActivity. openView and viewBack push and pop fragments in
 * MainActivity's fragmentContent. back and openTicketPage finish page activities stacked above
 * MainActivity, and the guide page's calls switch MainActivity's views. Each basePage call adds a
 * host activity, so back's index counts from the newest one down. The last test checks
 * CacheActivity's index rules directly, with five plain activities on a cleared stack.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.utils.CacheActivity;
import com.jalrivik.dctrail.utils.FragmentStack;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation calls of the bridge, made as a page makes them, and the activity stack
 * conventions that "back" and "openTicketPage" rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBridgeTest {

    @Before
    public void startServer() {
        server();
    }

    /**
     * Each call builds a new host activity, so several calls stack several pages.
     */
    private static Page somePage() {
        return basePage(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));
    }

    /**
     * A page's context is its host activity; the finishing checks are made on it.
     */
    private static Activity host(Page page) {
        return (Activity) page.getContext();
    }

    private static Page guide(MainActivity main) {
        return (Page) main.findViewById(R.id.guidePage);
    }

    @Test
    public void openPageStartsABaseActivityOnTheAssetPage() {
        Page page = somePage();
        call(page, "openPage", "{'url':'/html/attraction.html','title':'Sights','params':{'id':3}}");
        Intent intent = nextStarted();
        assertEquals(ABaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/attraction.html", intent.getStringExtra("url"));
        assertEquals("Sights", intent.getStringExtra("title"));
        assertEquals(JSON.parseObject("{\"id\":3}"), JSON.parseObject(intent.getStringExtra("param")));

        // A full https url is passed through unchanged.
        call(page, "openPage", "{'url':'https://www.bustour.example/faq','title':'FAQ'}");
        assertEquals("https://www.bustour.example/faq", nextStarted().getStringExtra("url"));
    }

    @Test
    public void openViewPushesFragmentPagesAndViewBackPopsThem() throws Exception {
        MainActivity main = launchMain();
        ViewGroup content = (ViewGroup) main.findViewById(R.id.fragmentContent);
        // Pushed fragment pages load from the app's files dir, not from the assets as openPage
        // pages do.
        call(guide(main), "openView", "{'url':'/html/station.html','params':{'id':1}}");
        ABaseFragment station = topFragment(main);
        assertTrue(loadedUrls(page(station)).get(0).endsWith("/files/page/html/station.html"));
        call(page(station), "openView", "{'url':'/html/attraction.html','params':{'id':101}}");
        call(page(station), "openView", "{'url':'/html/language.html'}");
        // Three openView calls give three children, one per fragment.
        assertEquals(3, content.getChildCount());

        // An index of -2 pops two pages and leaves station on top, which is then told to reload;
        // index 0 pops only the top page and empties the stack.
        call(page(topFragment(main)), "viewBack", "{'index':-2}");
        assertEquals(1, content.getChildCount());
        assertSame(station, FragmentStack.getCurrentFragment());
        assertEquals("the page below reloads", "javascript:Global.onReload();", last(page(station)));
        call(page(station), "viewBack", "{'index':0}");
        assertEquals(0, content.getChildCount());
        assertNull(FragmentStack.getCurrentFragment());
    }

    @Test
    public void openViewFromTheBridgeThreadPushesAndBackPops() throws Exception {
        MainActivity main = launchMain();
        ViewGroup content = (ViewGroup) main.findViewById(R.id.fragmentContent);
        Page guide = guide(main);
        // The call runs on another thread and is joined, yet the view change is only waited for
        // with await, since it may land on the main thread later.
        onBridgeThread(() -> call(guide, "openView", "{'url':'/html/station.html','params':{'id':1}}"));
        await(() -> content.getChildCount() == 1);
        Page station = page(topFragment(main));
        onBridgeThread(() -> call(station, "viewBack", "{'index':0}"));
        await(() -> content.getChildCount() == 0);
    }

    /** A web view calls the bridge on a thread of its own. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // Joining makes the call itself return before the test goes on; work it posts to the main
        // thread may still be pending.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    @Test
    public void backClosesTheTopActivities() throws Exception {
        MainActivity main = launchMain();
        Page first = somePage(), second = somePage(), third = somePage();
        // From the third page, -2 finishes it and the one below and leaves the first; 0 then
        // finishes only the caller, and MainActivity below them all stays open.
        call(third, "back", "{'index':-2}");
        assertTrue(host(third).isFinishing());
        assertTrue(host(second).isFinishing());
        assertFalse(host(first).isFinishing());
        call(first, "back", "{'index':0}");
        assertTrue(host(first).isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void guideOpensTheMainPage() throws Exception {
        MainActivity main = launchMain();
        assertEquals(View.VISIBLE, guide(main).getVisibility());
        // openMainPage hides the guide and shows the map box.
        call(guide(main), "openMainPage", "{}");
        assertEquals(View.GONE, guide(main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_mapBox).getVisibility());
    }

    @Test
    public void guideOpensLanguageSettingsOverTheHelpTab() throws Exception {
        MainActivity main = launchMain();
        // The language page is pushed as a fragment over the tabs, whose first web view holds the
        // help page and whose bar offers Save.
        call(guide(main), "openLanguageSettingPage", "{}");
        assertEquals(View.GONE, guide(main).getVisibility());
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.viewContent);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(loadedUrls((WebView) tabs.getChildAt(0)).get(0).endsWith("/page/html/help.html"));
        ABaseFragment language = topFragment(main);
        assertTrue(loadedUrls(page(language)).get(0).endsWith("/files/page/html/language.html"));
        assertEquals("Save", ((TextView) language.getView().findViewById(R.id.rightTextBtn)).getText().toString());
    }

    @Test
    public void openTicketPageGoesBackToMainOnItsTicketsTab() throws Exception {
        MainActivity main = launchMain();
        Page first = somePage(), second = somePage();
        // openTicketPage finishes both page activities above MainActivity, then shows its tabs in
        // place of the map box, with the tickets web view as the first child.
        call(second, "openTicketPage", "{}");
        assertTrue(host(first).isFinishing());
        assertTrue(host(second).isFinishing());
        assertFalse(main.isFinishing());
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.viewContent);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_mapBox).getVisibility());
        WebView tickets = (WebView) tabs.getChildAt(0);
        assertEquals(View.VISIBLE, tickets.getVisibility());
        assertTrue(loadedUrls(tickets).get(0).endsWith("/page/html/ticket/ticket-index.html"));
    }

    @Test
    public void verificationAndAdInfoPagesOpenAndClose() {
        Page page = somePage();
        // Each row holds the open call, the close call and the file name under
        // page/view/promotions.
        String[][] pages = {
                {"openVerificationPage", "closeVerificationPage", "verification-successful.html"},
                {"openAdInfoPage", "closeAdInfoPage", "ad-info.html"}};
        for (String[] p : pages) {
            call(page, p[0], "{}");
            Intent intent = nextStarted();
            assertEquals(ABaseActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("file:///android_asset/page/view/promotions/" + p[2], intent.getStringExtra("url"));
            // A default of 0 makes a missing animation extra fail these checks rather than pass by
            // chance.
            assertEquals(7, intent.getIntExtra("animInIndex", 0));
            assertEquals(8, intent.getIntExtra("animOutIndex", 0));
            // The opened page gets a host of its own, and its close call finishes only that host.
            Page opened = basePage(intent);
            call(opened, p[1], "{}");
            assertTrue(host(opened).isFinishing());
            assertFalse(host(page).isFinishing());
        }
    }

    @Test
    public void activityStackIndexConventions() {
        // Clears the stack first, so indexes count only these five activities.
        CacheActivity.finishActivity();
        Activity[] open = new Activity[5];
        for (int i = 0; i < open.length; i++) {
            open[i] = Robolectric.buildActivity(Activity.class).create().get();
            CacheActivity.addActivity(open[i]);
        }
        // finishActivityToIndex(n) keeps entries 0 to n and finishes the rest; with five open, 2
        // finishes entries 4 and 3.
        CacheActivity.finishActivityToIndex(2);
        assertTrue(open[4].isFinishing() && open[3].isFinishing());
        assertSame("finishes all above index 2", open[2], CacheActivity.getCurrentActivity());
        // finishActivityByIndex counts from the top: 0 finishes only the top entry. A negative
        // index beyond what is open finishes the rest and empties the stack.
        CacheActivity.finishActivityByIndex(0);
        assertTrue("0 closes one", open[2].isFinishing());
        assertSame(open[1], CacheActivity.getCurrentActivity());
        CacheActivity.finishActivityToIndex(0);
        assertTrue(open[1].isFinishing());
        assertSame("0 leaves the first", open[0], CacheActivity.getCurrentActivity());
        assertFalse(open[0].isFinishing());
        CacheActivity.finishActivityByIndex(-3);
        assertTrue("-n closes at most what is open", open[0].isFinishing());
        assertNull(CacheActivity.getCurrentActivity());
    }
}
