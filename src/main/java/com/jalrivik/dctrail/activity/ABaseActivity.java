/*
 * Hosts a web Page under a shared TitleBar, configured wholly from Intent extras: title, logo
 * flag, left and right button types, full screen, url, a loading overlay and two animation
 * indices. onCreate registers the activity with CacheActivity, sets up the status bar and the
 * title bar, then gives the title bar to the Page before opening the url. The page reloads on
 * every resume. On pause a transition is played with indices derived from the stored ones. The
 * back key goes to the page's left-button handler rather than finishing the activity.
 */
package com.jalrivik.dctrail.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.CacheActivity;
import com.jalrivik.dctrail.utils.CommonUtil;
import com.jalrivik.dctrail.utils.SystemBarTintManager;
import com.jalrivik.dctrail.view.component.Loading;
import com.jalrivik.dctrail.view.component.TitleBar;
import com.jalrivik.dctrail.view.page.Page;

public class ABaseActivity extends AppCompatActivity {
    private Page webView = null;
    private int animInIndex;
    private int animOutIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        CacheActivity.addActivity(this);

        String title = getIntent().getStringExtra("title");
        String isShowLogo = getIntent().getStringExtra("isShowLogo");
        int leftBtnType = getIntent().getIntExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        int rightBtnType = getIntent().getIntExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        boolean fullScreen = getIntent().getBooleanExtra("fullScreen", false);
        String url = getIntent().getStringExtra("url");
        boolean needLoading = getIntent().getBooleanExtra("needLoading", false);

        if (needLoading) Loading.showLoading(this, (RelativeLayout)findViewById(R.id.main_layout));

        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.initStatusBar();

        final TitleBar titleBar = (TitleBar)this.findViewById(R.id.commonTitleBar);

        if (leftBtnType == TitleBar.LEFT_BTN_TYPE_BACK)
            titleBar.setLeftBtn(R.drawable.title_back);

        if (!TextUtils.isEmpty(title))
            titleBar.setTitle(title, false);
        else
            titleBar.setTitle("", false);

        // Only the exact string "1" shows the logo. The title set just above is then replaced with
        // an empty one.
        if (!TextUtils.isEmpty(isShowLogo) && isShowLogo.equals("1"))
            titleBar.setTitle("", true);

        // Type 1 is compared as a literal. Any value other than 1 or CARDDATE leaves the right
        // button unset.
        if (rightBtnType == 1)
            titleBar.setRightBtn(R.drawable.question);
        else if (rightBtnType == TitleBar.RIGHT_BTN_TYPE_CARDDATE)
            titleBar.setRightBtn(R.drawable.date);

        if (fullScreen)
            titleBar.hide();


        webView = (Page)this.findViewById(R.id.commonPage);
        // The title bar is handed over before openUrl so the page can already drive it while
        // loading.
        webView.setTitleBar(titleBar);
        webView.openUrl(url);

        // Kept in fields because onPause derives its transition from them. Defaults are 3 in and 2
        // out.
        animInIndex = getIntent().getIntExtra("animInIndex", 3);
        animOutIndex = getIntent().getIntExtra("animOutIndex", 2);

        animation(animInIndex, animOutIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onReload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Non-zero indices shift by one in each direction; zero stays zero. With the defaults (in
        // 3, out 2), this plays animation(1, 4).
        int index = animOutIndex;
        if (index != 0)
            index--;
        int inIndex = animInIndex;
        if (inIndex != 0)
            inIndex++;
        animation(index, inIndex);
    }

    private void animation(int animIn, int animOut) {
        this.overridePendingTransition(CommonUtil.getInstance().getAnimation(animIn), CommonUtil.getInstance().getAnimation(animOut));
    }

    @Override
    public void onBackPressed() {
        webView.onLeftBtnClick();
    }
}
