/*
 * Checks how the two hosts of a Page set up the title bar and pass clicks and lifecycle events
 * back to the page's script. ABaseActivity reads the url, title, button types, logo, loading,
 * animation and full-screen extras from its intent. MainActivity.openView takes the same keys as a
 * JSON string and pushes an ABaseFragment. Results are seen from outside: drawable ids, view
 * visibility, pending transition animations and the javascript: urls the page was made to load.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.view.component.Loading;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main title bar's buttons, and the two hosts of a page, ABaseActivity
 * (from intent extras) and ABaseFragment (from MainActivity.openView).
 */
@RunWith(RobolectricTestRunner.class)
public class PageHostTest {

    @Before
    public void startServer() {
        server();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void titleBarOpensAnnouncementsOnTheLeftAndLanguagePageOnTheRight() throws Exception {
        MainActivity main = launchMain();
        View announcements = main.findViewById(R.id.bar_announcement);
        // The announcement bar appears only once announcements are in; it is closed first, then
        // the title bar's left button shows the exclamation mark.
        await(() -> announcements.getVisibility() == View.VISIBLE);
        View titleBar = main.findViewById(R.id.titleBar);

        announcements.findViewById(R.id.bt_close).performClick();
        assertEquals(View.VISIBLE, visibility(titleBar, R.id.leftBtn));
        assertEquals(R.drawable.exclamatory_mark, imageOf(titleBar.findViewById(R.id.leftImgBtn)));
        titleBar.findViewById(R.id.leftBtn).performClick();
        Intent intent = nextStarted();
        assertEquals(ABaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/announcement.html", intent.getStringExtra("url"));
        // The stored announcement string is sent as the "param" extra unchanged, and once loaded
        // the page gets the same string in Global.init.
        String notices = DataStorage.getInstance().getString(main, "announcement");
        assertTrue(notices.contains("Buses run every 20 minutes"));
        assertEquals(notices, intent.getStringExtra("param"));
        Page page = basePage(intent);
        finishLoad(page);
        assertTrue(loadedUrls(page).contains("javascript:Global.init(" + notices + ");"));

        // The right button pushes the language page as a fragment whose bar shows a Save text
        // button.
        titleBar.findViewById(R.id.rightBtn).performClick();
        ABaseFragment language = topFragment(main);
        assertTrue(loadedUrls(page(language)).get(0).endsWith("/files/page/html/language.html"));
        TextView save = (TextView) language.getView().findViewById(R.id.rightTextBtn);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals("Save", save.getText().toString());
    }

    @Test
    public void activityShowsThePageItsExtrasNameReloadsOnResumeAndHandsBackToThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABaseActivity.class)
                .putExtra("url", "file:///android_asset/page/html/help.html")
                .putExtra("title", "Help").putExtra("leftBtnType", 1).putExtra("rightBtnType", 1);
        // leftBtnType 1 gives the back arrow, and rightBtnType 1 the question icon; with no logo
        // extra the title text shows and the logo is gone.
        ActivityController<ABaseActivity> controller = Robolectric.buildActivity(ABaseActivity.class, intent).setup();
        ABaseActivity activity = controller.get();
        Page page = page(activity);
        View bar = activity.findViewById(R.id.commonTitleBar);
        assertEquals("file:///android_asset/page/html/help.html", loadedUrls(page).get(0));
        assertEquals("Help", ((TextView) bar.findViewById(R.id.titleTxt1)).getText().toString());
        assertEquals(View.GONE, visibility(bar, R.id.titleLogo));
        assertEquals(R.drawable.title_back, imageOf(bar.findViewById(R.id.leftImgBtn)));
        assertEquals(R.drawable.question, imageOf(bar.findViewById(R.id.rightImgBtn)));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Opening slides in from the right, and pausing sets the reverse transition.
        assertEquals(R.anim.slide_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_left_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        controller.pause();
        assertEquals(R.anim.slide_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // Resuming makes the page reload.
        controller.resume();
        assertEquals("javascript:Global.onReload();", last(page));

        // Back is handed to the page as a left-button click, and the activity does not finish on
        // its own.
        activity.onBackPressed();
        assertEquals("javascript:Global.onLeftBtnClick();", last(page));
        assertFalse(activity.isFinishing());
        bar.findViewById(R.id.rightBtn).performClick();
        assertEquals("javascript:Global.onRightBtnClick();", last(page));
    }

    @Test
    public void activityShowsLogoDateIconLoadingAndFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABaseActivity.class)
                .putExtra("url", "file:///android_asset/page/html/help.html").putExtra("title", "Help")
                .putExtra("isShowLogo", "1").putExtra("leftBtnType", 0).putExtra("rightBtnType", 2)
                .putExtra("needLoading", true).putExtra("animInIndex", 7).putExtra("animOutIndex", 8);
        // isShowLogo "1" (a string) shows the logo instead of the title. leftBtnType 0 hides the
        // left button, rightBtnType 2 shows the date icon, and animation indexes 7 and 8 slide in
        // from and out to the bottom.
        ABaseActivity activity = Robolectric.buildActivity(ABaseActivity.class, intent).setup().get();
        View bar = activity.findViewById(R.id.commonTitleBar);
        assertEquals(View.VISIBLE, visibility(bar, R.id.titleLogo));
        assertEquals(View.GONE, visibility(bar, R.id.titleTxt1));
        assertEquals(View.GONE, visibility(bar, R.id.leftBtn));
        assertEquals(R.drawable.date, imageOf(bar.findViewById(R.id.rightImgBtn)));
        assertEquals(R.anim.slide_bottom_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_bottom_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // needLoading puts a Loading view as the layout's last child until the page finishes
        // loading.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_layout);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof Loading);
        finishLoad(page(activity));
        assertFalse("loading ends with the page", layout.getChildAt(layout.getChildCount() - 1) instanceof Loading);

        // The same extras plus fullScreen hide the whole title bar.
        ABaseActivity full = Robolectric.buildActivity(ABaseActivity.class, new Intent(intent).putExtra("fullScreen", true)).setup().get();
        assertEquals(View.GONE, full.findViewById(R.id.commonTitleBar).getVisibility());
    }

    @Test
    public void openViewPushesAFragmentPageWithItsButtonsAndParams() throws Exception {
        MainActivity main = launchMain();
        // rightBtnType 3 shows rightBtnText as a text button and makes the image button INVISIBLE,
        // which keeps its space in the layout.
        main.openView("{\"url\":\"/html/station.html\",\"title\":\"Stop 2\",\"leftBtnType\":1,"
                + "\"rightBtnType\":3,\"rightBtnText\":\"Done\",\"params\":{\"id\":2}}");
        ABaseFragment station = topFragment(main);
        View bar = station.getView().findViewById(R.id.commonTitleBar);
        assertEquals(R.drawable.title_back, imageOf(bar.findViewById(R.id.leftImgBtn)));
        assertEquals("Done", ((TextView) bar.findViewById(R.id.rightTextBtn)).getText().toString());
        assertEquals(View.VISIBLE, visibility(bar, R.id.rightTextBtn));
        assertEquals(View.INVISIBLE, visibility(bar, R.id.rightImgBtn));
        // The fragment always shows the logo in place of its title.
        assertEquals(View.VISIBLE, visibility(bar, R.id.titleLogo));
        // The title is still kept in the fragment's arguments, though the bar shows the logo.
        assertEquals("Stop 2", station.getArguments().getString("title"));

        Page page = page(station);
        // Fragment pages load from the files dir and get their params through Global.init after
        // loading; the params are also kept as a JSON string argument.
        assertEquals("file://" + filesDir() + "/page/html/station.html", loadedUrls(page).get(0));
        finishLoad(page);
        assertTrue(loadedUrls(page).contains("javascript:Global.init({\"id\":2});"));
        assertEquals(JSON.parseObject("{\"id\":2}"), JSON.parseObject(station.getArguments().getString("params")));
        bar.findViewById(R.id.rightBtn).performClick();
        assertEquals("javascript:Global.onRightBtnClick();", last(page));
    }
}
