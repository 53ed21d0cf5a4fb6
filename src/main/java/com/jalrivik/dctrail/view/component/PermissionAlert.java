/*
 * Wraps an AlertDialog that cannot be cancelled and is shown as soon as it is built, with its
 * window content replaced by a custom layout. Buttons come in two modes: setPositiveButton shows a
 * single OK button and hides the button row, while setLeftButton and setRightButton show the row.
 * The setters change a dialog that is already on screen, and only dismiss() closes it.
 */
package com.jalrivik.dctrail.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrivik.dctrail.R;

public class PermissionAlert
{
  private AlertDialog alertDialog;
  private Button alertOkBtn;
  private Button alertLeftBtn;
  private Button alertRightBtn;
  private TextView alertMessage;
  private TextView alertTitle;
  private View alertBtnLine;
  private LinearLayout btnLayout;

  public PermissionAlert(Context context)
  {
    this.alertDialog = new AlertDialog.Builder(context).create();
    // Back presses and outside touches do not close the dialog, so a button listener must call
    // dismiss().
    this.alertDialog.setCancelable(false);
    // The window content is replaced only after show(), and the layout's views are looked up after
    // that.
    this.alertDialog.show();
    this.alertDialog.setInverseBackgroundForced(true);

    Window window = this.alertDialog.getWindow();
    // Only the layout's own background is visible.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setContentView(R.layout.alert_permission);

    this.alertOkBtn = (Button)window.findViewById(R.id.alert_ok_btn);
    this.alertMessage = (TextView)window.findViewById(R.id.alert_message);
    this.alertTitle = (TextView)window.findViewById(R.id.alert_title);
    this.alertLeftBtn = (Button)window.findViewById(R.id.alert_left_btn);
    this.alertRightBtn = (Button)window.findViewById(R.id.alert_right_btn);
    this.alertBtnLine = window.findViewById(R.id.alert_btn_line);
    this.btnLayout = (LinearLayout)window.findViewById(R.id.alert_btn_layout);
  }

  /**
   * A null or empty title hides the title line; otherwise the title is set and shown.
   */
  public void setMessage(String title, String message) {
    if (TextUtils.isEmpty(title)) {
      this.alertTitle.setVisibility(View.GONE);
    } else {
      this.alertTitle.setVisibility(View.VISIBLE);
      this.alertTitle.setText(title);
    }
    this.alertMessage.setText(message);
  }

  public void setMessage(String message)
  {
    this.alertMessage.setText(message);
  }

  public void setTitle(String title)
  {
    this.alertTitle.setText(title);
    this.alertTitle.setVisibility(View.VISIBLE);
  }

  /**
   * Switches to single-button mode by hiding the row that holds the left and right buttons.
   */
  public void setPositiveButton(String text, View.OnClickListener listener)
  {
    this.btnLayout.setVisibility(View.INVISIBLE);
    this.alertOkBtn.setVisibility(View.VISIBLE);
    this.alertOkBtn.setText(text);
    this.alertOkBtn.setOnClickListener(listener);
  }

  /**
   * Switches to two-button mode and hides the OK button.
   */
  public void setLeftButton(String text, View.OnClickListener listener)
  {
    this.btnLayout.setVisibility(View.VISIBLE);
    this.alertOkBtn.setVisibility(View.INVISIBLE);
    this.alertLeftBtn.setText(text);
    this.alertLeftBtn.setOnClickListener(listener);
  }

  /**
   * Unlike setLeftButton, this leaves the OK button's visibility as it was.
   */
  public void setRightButton(String text, View.OnClickListener listener)
  {
    this.btnLayout.setVisibility(View.VISIBLE);
    this.alertRightBtn.setText(text);
    this.alertRightBtn.setOnClickListener(listener);
  }

  /**
   * The separator line is hidden together with the left button, so the right button stands alone.
   */
  public void setLeftBtnHide(boolean hide)
  {
    if (hide)
    {
      this.alertBtnLine.setVisibility(View.GONE);
      this.alertLeftBtn.setVisibility(View.GONE);
    } else {
      this.alertBtnLine.setVisibility(View.VISIBLE);
      this.alertLeftBtn.setVisibility(View.VISIBLE);
    }
  }

  public void dismiss()
  {
    this.alertDialog.dismiss();
  }
}
