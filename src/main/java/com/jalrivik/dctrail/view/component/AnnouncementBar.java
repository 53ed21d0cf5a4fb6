package com.jalrivik.dctrail.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.CharUtil;
import com.jalrivik.dctrail.utils.DataStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *	Announcement bar
 *
 */
public class AnnouncementBar extends LinearLayout {
    private TextView contentLabel;
    private Button closeBtn;
    private boolean isClosed = false;
    private List<String> contentList = new ArrayList<>();
    private Timer myTimer;
    private int showIndex = 0;
    private AnnouncementBarListener listener;

    /**
     * The handler is bound to the looper of the thread that builds the view. The timer task posts
     * message 0 here, so the index moves on and the text is changed on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                // The index wraps around the list. With 3 items it goes 1, 2, 0, 1.
                showIndex = (showIndex + 1) % contentList.size();
                contentLabel.setText(CharUtil.returnChars(contentList.get(showIndex)));
            }
            return false;
        }
    });

    public AnnouncementBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bar_announcement,
                                             this, true);
        contentLabel = (TextView) findViewById(R.id.tv_label);
        closeBtn = (Button) findViewById(R.id.bt_close);

        contentLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // registerListener must be called before the first tap, because the listener is
                // used without a null check.
                listener.onContentClick();
            }
        });
        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop the rotation before hiding. isClosed then keeps show() from bringing the
                // bar back.
                if (myTimer != null) {
                    myTimer.cancel();
                    myTimer = null;
                }
                setVisibility(GONE);
                isClosed = true;
                listener.onCloseBtnClick();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }
    /**
     *	Hide
     */
    public void hide() {
        setVisibility(GONE);
    }
    /**
     *	Show
     */
    public void show() {
        // Stay hidden until setData has loaded at least one item.
        if (contentList.size() == 0) {
            return;
        }

        // Once closed, show() only reports the close to the listener again and never makes the bar
        // reappear.
        if (isClosed) {
            // 点击了关闭按钮，就不再显示
            listener.onCloseBtnClick();
            return;
        }
        setVisibility(VISIBLE);
    }
    /**
     *	Set data
     *
     * @param data
     *            announcement JSON with a "result" array
     */
    public void setData(String data) {
        // The data must be a JSON object with a "result" array.
        JSONArray array = JSON.parseObject(data).getJSONArray("result");

        // 保存到本地
        DataStorage.getInstance().putString(getContext(), "announcement", array.toJSONString());

        // An empty array keeps the previous items and the current visibility. It still overwrites
        // the stored copy above.
        if (array.size() > 0) {
            showIndex = 0;
            contentList.clear();
            for (int i = 0; i < array.size(); i++) {
                contentList.add(array.getJSONObject(i).getString("content"));
            }

            contentLabel.setText(CharUtil.returnChars(contentList.get(0)));
            setVisibility(VISIBLE);
        }
        // 轮训显示
        if (array.size() > 1) {
            // Rotation runs only with two or more items. The first item stays 5000 ms before the
            // first tick moves to index 1. A rotation of earlier data stops first, and a detach from
            // the window stops the timer.
            if (myTimer != null) {
                myTimer.cancel();
            }
            handler.removeMessages(0);
            myTimer = new Timer();
            myTimer.schedule(new MyTimerTask(), 5000, 5000);
        }
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // This runs on the timer thread every 5000 ms, so the change of item is handed to the
            // handler.
            handler.sendEmptyMessage(0);
        }
    }

    public interface AnnouncementBarListener {
        void onContentClick();

        void onCloseBtnClick();
    }

    /**
     * 监听
     *
     * @param listener
     */
    public void registerListener(AnnouncementBarListener listener) {
        this.listener = listener;
    }
}
