/*
 * Builds a bottom-bar tab from an icon, a label and a notice dot. The label and the normal and
 * pressed icon resources come from the menuItem styleable attributes. setOnClickBg and setOnUpBg
 * switch the icon, text colour and background together between the pressed and normal look.
 */
package com.jalrivik.dctrail.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrivik.dctrail.R;

public class MenuItem extends RelativeLayout {

    private Context context;
    private ImageView imgView;
    private ImageView msgNoticeImgView;
    private TextView txtView;
    private int imgNormal;
    private int imgPressed;

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_item, this, true);
        this.context = context;
        imgView = (ImageView) findViewById(R.id.menu_item_img);
        msgNoticeImgView = (ImageView)findViewById(R.id.msg_notice);
        txtView = (TextView) findViewById(R.id.menu_item_txt);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.menuItem);
        String text = ta.getString(R.styleable.menuItem_text);
        // A missing icon attribute leaves the resource id at 0.
        imgNormal = ta.getResourceId(R.styleable.menuItem_imgNormal, 0);
        imgPressed = ta.getResourceId(R.styleable.menuItem_imgPressed, 0);
        txtView.setText(text);
        imgView.setBackgroundResource(imgNormal);
        // The initial state defaults to normal.
        if (ta.getBoolean(R.styleable.menuItem_isPressed, false)) {
            setOnClickBg();
        } else {
            setOnUpBg();
        }
        // The TypedArray is released only after all attributes are read.
        ta.recycle();
    }

    public void setOnClickBg() {
        imgView.setBackgroundResource(imgPressed);
        txtView.setTextColor(context.getResources().getColor(R.color.tab_txt_pressed));
        this.setBackgroundColor(context.getResources().getColor(R.color.tab_bg_pressed));
    }

    public void setOnUpBg() {
        imgView.setBackgroundResource(imgNormal);
        txtView.setTextColor(context.getResources().getColor(R.color.tab_txt_normal));
        this.setBackgroundColor(context.getResources().getColor(R.color.tab_bg_normal));
    }

    public void showMsgNotice() {
        msgNoticeImgView.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE keeps the dot's space, so the label does not move when the notice changes.
     */
    public void hideMsgNotice() {
        msgNoticeImgView.setVisibility(INVISIBLE);
    }
}
