/*
 * Fragment form of the web page host, configured from an arguments Bundle instead of Intent
 * extras. It is built through newInstance. onCreateView reads the arguments, may show a loading
 * overlay and sets up the title bar. It then passes the params string and the title bar to the
 * Page before opening the url. Resume reloads the page, pause is forwarded to it, and onReload
 * lets the host reload on demand.
 */
package com.jalrivik.dctrail.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.view.component.Loading;
import com.jalrivik.dctrail.view.component.TitleBar;
import com.jalrivik.dctrail.view.page.Page;

public class ABaseFragment extends Fragment {
    private Page webView = null;

    /**
     * An empty public constructor lets the framework recreate the fragment; the framework restores
     * the arguments itself.
     */
    public ABaseFragment() {
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abase, container, false);

        // getArguments is non-null only when setArguments was called, as newInstance does.
        // Otherwise this line throws NullPointerException.
        String title = getArguments().getString("title");
        int leftBtnType = getArguments().getInt("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        int rightBtnType = getArguments().getInt("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        // The "Save" default matters only when the right button type is TEXT.
        String rightBtnText = getArguments().getString("rightBtnText", "Save");
        boolean fullScreen = getArguments().getBoolean("fullScreen", false);
        String url = getArguments().getString("url");
        String paramsStr = getArguments().getString("params");
        boolean needLoading = getArguments().getBoolean("needLoading", false);

        if (needLoading) Loading.showLoading(inflater.getContext(), (RelativeLayout)view.findViewById(R.id.main_layout));

        final TitleBar titleBar = (TitleBar)view.findViewById(R.id.commonTitleBar);

        if (leftBtnType == TitleBar.LEFT_BTN_TYPE_BACK)
            titleBar.setLeftBtn(R.drawable.title_back);

        // Unlike the activity, the title is always set with the logo flag true.
        if (!TextUtils.isEmpty(title))
            titleBar.setTitle(title, true);
        else
            titleBar.setTitle("", true);

        if (rightBtnType == 1)
            titleBar.setRightBtn(R.drawable.question);
        else if (rightBtnType == TitleBar.RIGHT_BTN_TYPE_CARDDATE)
            titleBar.setRightBtn(R.drawable.date);
        else if (rightBtnType == TitleBar.RIGHT_BTN_TYPE_TEXT)
            titleBar.setRightBtn(rightBtnText);

        if (fullScreen)
            titleBar.hide();

        webView = (Page)view.findViewById(R.id.commonPage);
        // Both are set before openUrl so the page has them when loading starts.
        webView.setParams(paramsStr);
        webView.setTitleBar(titleBar);
        webView.openUrl(url);
        return view;
    }

    public static ABaseFragment newInstance(Bundle args) {
        ABaseFragment fragment = new ABaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is assigned in onCreateView, which runs before any onResume.
        webView.onReload();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    public void onReload() {
        webView.onReload();
    }
}
