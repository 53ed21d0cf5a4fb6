/*
 * Shows a bar of four MenuItem tabs with exactly one current tab. A click removes the highlight
 * from the current tab, highlights the clicked one and reports the index parsed from its tag. The
 * clickXItem methods go through performClick, so selecting a tab from code also reaches the
 * listener.
 */
package com.jalrivik.dctrail.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrivik.dctrail.R;

public class MenuBar extends LinearLayout {

    private MenuItem mapItem;
    private MenuItem exploreItem;
    private MenuItem helpItem;
    private MenuItem ticketItem;

    /**
     * Starts as mapItem. Its first look comes from its own isPressed attribute, not from this
     * field.
     */
    private MenuItem currItem;

    private MenuBarListener listener;

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            currItem.setOnUpBg();
            currItem = (MenuItem) v;
            currItem.setOnClickBg();
            // The tag must be a numeric String; "2" gives index 2, and anything else throws.
            int index = Integer.valueOf((String) v.getTag());
            // The listener must be set before the first click, including one made by a clickXItem
            // method.
            listener.onMenuItemClick(index);
        }
    };

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_bar, this, true);
        initView();
        currItem = mapItem;
        currItem.setOnClickListener(itemClickListener);
        exploreItem.setOnClickListener(itemClickListener);
        helpItem.setOnClickListener(itemClickListener);
        ticketItem.setOnClickListener(itemClickListener);
    }

    private void initView() {
        mapItem = (MenuItem) findViewById(R.id.mapItem);
        exploreItem = (MenuItem) findViewById(R.id.exploreItem);
        helpItem = (MenuItem) findViewById(R.id.helpItem);
        ticketItem = (MenuItem) findViewById(R.id.ticketItem);
    }

    public void setListener(MenuBarListener l) {
        listener = l;
    }

    public void clickMapItem() {
        mapItem.performClick();
    }

    public void clickExploreItem() {
        exploreItem.performClick();
    }

    public void clickHelpItem() {
        helpItem.performClick();
    }

    public void clickTicketItem() {
        ticketItem.performClick();
    }

    public interface MenuBarListener {
        // index - taken from the clicked item's tag
        void onMenuItemClick(int index);
    }
}
