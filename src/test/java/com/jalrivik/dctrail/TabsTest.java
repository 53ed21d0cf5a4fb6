/*
 * Robolectric test of MainActivity's bottom tabs. The first click on a tab adds a WebView to the
 * content area, which loads that tab's page, and views stay in the order tabs were first opened.
 * Clicking a tab again shows its existing view, hides the others and asks the page to reload
 * through javascript. The title bar is hidden on the ticket tab and shown on help and map; the map
 * tab hides the content area and shows the map box.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.view.component.MenuBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Each tab loads its page once, then reloads it; the map tab brings back the map.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @Test
    public void tabsLoadTheirPagesOnceThenReload() throws Exception {
        MainActivity main = TestSupport.launchMain();
        MenuBar menuBar = (MenuBar) main.findViewById(R.id.menuBar);
        ViewGroup content = (ViewGroup) main.findViewById(R.id.viewContent);

        // The ticket tab shows the content area and hides both the map box and the title bar.
        menuBar.clickTicketItem();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_mapBox).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.titleBar).getVisibility());
        // Child 0 is the ticket page, since tabs add their views in the order they are first
        // opened.
        WebView tickets = (WebView) content.getChildAt(0);
        assertTrue(TestSupport.loadedUrls(tickets).get(0).endsWith("/page/html/ticket/ticket-index.html"));

        menuBar.clickExploreItem();
        assertTrue(TestSupport.loadedUrls((WebView) content.getChildAt(1)).get(0).endsWith("/page/html/attractions-list.html"));
        // Opening another tab hides the ticket view but keeps it in the content area.
        assertEquals(View.GONE, tickets.getVisibility());

        menuBar.clickHelpItem();
        assertTrue(TestSupport.loadedUrls((WebView) content.getChildAt(2)).get(0).endsWith("/page/html/help.html"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.titleBar).getVisibility());

        menuBar.clickTicketItem();
        // Still three children and the same ticket view: a second visit adds nothing and reloads
        // through Global.onReload() instead of loading the page again.
        assertEquals(3, content.getChildCount());
        assertSame(tickets, content.getChildAt(0));
        List<String> urls = TestSupport.loadedUrls(tickets);
        assertTrue(urls.contains("javascript:Global.onReload();"));
        assertEquals(View.VISIBLE, tickets.getVisibility());

        menuBar.clickMapItem();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_mapBox).getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.titleBar).getVisibility());
    }
}
