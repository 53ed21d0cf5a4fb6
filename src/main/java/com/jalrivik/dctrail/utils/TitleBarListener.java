/*
 * Callbacks for taps on a title bar's left and right buttons.
 */
package com.jalrivik.dctrail.utils;

public interface TitleBarListener {
    void onLeftBtnClick();

    void onRightBtnClick();
}
