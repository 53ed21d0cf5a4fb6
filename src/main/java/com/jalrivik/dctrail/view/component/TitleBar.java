/*
 * Title bar view that inflates its own layout and shows a text or logo title plus optional left
 * and right buttons, each as text or an image. Button clicks go to the one registered
 * TitleBarListener, which is read at click time, so it can be registered before or after a button
 * is set. The leftBtn and rightBtn fields are filled only by the setLeftBtn and setRightBtn
 * overloads, and the show and hide helpers reuse them. The methods ending in "With..." post the
 * same work to the UI thread of the Activity passed as context.
 */
package com.jalrivik.dctrail.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.TitleBarListener;

public class TitleBar extends RelativeLayout {

	public static final int LEFT_BTN_TYPE_NULL = 0;
	public static final int LEFT_BTN_TYPE_BACK = 1;
	
	public static final int RIGHT_BTN_TYPE_NULL = 0;
	public static final int RIGHT_BTN_TYPE_BIRTHDAY = 1;
	public static final int RIGHT_BTN_TYPE_CARDDATE = 2;
	public static final int RIGHT_BTN_TYPE_TEXT = 3;
	
	/**
	 * Kept so the "With..." methods can cast it to Activity; with any other context those methods
	 * throw ClassCastException.
	 */
	private Context context;
	
	private RelativeLayout leftBtn;
	private RelativeLayout rightBtn;

	private TitleBarListener listener;
	
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this view (true) makes the layout's children descendants of it, which is
		// why every setter finds them with findViewById.
		inflater.inflate(R.layout.title_bar, this, true);
	}

	public void registerListener(TitleBarListener listener) {
		this.listener = listener;
	}


	/**
	 * With isLogo true, the text is hidden, the logo drawable is shown and title is ignored. With
	 * false, the text is set and shown, and the logo's visibility is left as it was.
	 */
	public void setTitle(String title, boolean isLogo) {
		if (isLogo) {
			TextView titleTxt1 = (TextView)findViewById(R.id.titleTxt1);
			titleTxt1.setVisibility(View.GONE);
			
			ImageView imgView = (ImageView)findViewById(R.id.titleLogo);
			imgView.setVisibility(View.VISIBLE);
			imgView.setImageDrawable(getResources().getDrawable(R.drawable.logo));
		}else{
			TextView titleTxt = (TextView)findViewById(R.id.titleTxt1);
			titleTxt.setText(title);
			titleTxt.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * The image and text variants differ only in which child is shown. The other child is made
	 * INVISIBLE, not GONE, so it keeps its space. Each call stores the container and replaces its
	 * click listener.
	 */
	public void setLeftBtn(int resId) {
		
		leftBtn = (RelativeLayout)findViewById(R.id.leftBtn);
		TextView leftTextBtn = (TextView)findViewById(R.id.leftTextBtn);
		ImageView leftImgBtn = (ImageView)findViewById(R.id.leftImgBtn);
		
		leftImgBtn.setImageResource(resId);
		leftBtn.setVisibility(View.VISIBLE);
		leftTextBtn.setVisibility(View.INVISIBLE);
		leftImgBtn.setVisibility(View.VISIBLE);
		
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener registered, the click is ignored.
				if (listener != null) {
					listener.onLeftBtnClick();
				}
			}
		});
	}
	
	public void setLeftBtn(String text) {
		leftBtn = (RelativeLayout)findViewById(R.id.leftBtn);
		TextView leftTextBtn = (TextView)findViewById(R.id.leftTextBtn);
		ImageView leftImgBtn = (ImageView)findViewById(R.id.leftImgBtn);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftTextBtn.setVisibility(View.VISIBLE);
		leftImgBtn.setVisibility(View.INVISIBLE);
		
		leftTextBtn.setText(text);
		
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLeftBtnClick();
				}
			}
		});
	}
	
	public void setRightBtn(String text) {
		rightBtn = (RelativeLayout)findViewById(R.id.rightBtn);
		TextView rightTextBtn = (TextView)findViewById(R.id.rightTextBtn);
		ImageView rightImgBtn = (ImageView)findViewById(R.id.rightImgBtn);
		
		rightBtn.setVisibility(View.VISIBLE);
		rightTextBtn.setVisibility(View.VISIBLE);
		rightImgBtn.setVisibility(View.INVISIBLE);
		
		rightTextBtn.setText(text);
		
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightBtnClick();
				}
			}
		});
	}
	
	public void setRightBtn(int resId) {
		
		rightBtn = (RelativeLayout)findViewById(R.id.rightBtn);
		TextView rightTextBtn = (TextView)findViewById(R.id.rightTextBtn);
		ImageView rightImgBtn = (ImageView)findViewById(R.id.rightImgBtn);
		
		rightImgBtn.setImageResource(resId);
		rightBtn.setVisibility(View.VISIBLE);
		rightTextBtn.setVisibility(View.INVISIBLE);
		rightImgBtn.setVisibility(View.VISIBLE);
		
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightBtnClick();
				}
			}
		});
	}
	
	/**
	 * Acts only when resId is the exclamatory_mark drawable and a setLeftBtn overload has already
	 * run; otherwise it does nothing.
	 */
	public void leftBtnShow(int resId){
		if (resId == R.drawable.exclamatory_mark) {
			if (leftBtn!=null) {
				leftBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void leftBtnHide(int resId){
		if (resId == R.drawable.exclamatory_mark) {
			if (leftBtn!=null) {
				leftBtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Needs an earlier setRightBtn call, since rightBtn is null until then.
	 */
	public void rightBtnShow(){
		rightBtn.setVisibility(View.VISIBLE);
	}
	
	public void rightBtnHide(){
		rightBtn.setVisibility(View.GONE);
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}
	
	/**
	 * The update runs later on the UI thread, so the title has not yet changed when this returns.
	 */
	public void setTitleWithText(final String title) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView titleTxt1 = (TextView)findViewById(R.id.titleTxt1);
				titleTxt1.setText(title);
				titleTxt1.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void setRightBtnWithText(final String text) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				TitleBar.this.setRightBtn(text);
			}
		});
	}
	
	public void setLeftBtnWithText(final String text) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				TitleBar.this.setLeftBtn(text);
			}
		});
	}
	
	public void setRightBtnWithImage(final int resId) {
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TitleBar.this.setRightBtn(resId);
			}
		});
	}
}
