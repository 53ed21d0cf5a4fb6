/*
 * Fills a map info panel from a JSON object and runs in one of two modes, chosen by its "type"
 * field in setInformation: a stop mode with side arrows and a next-bus area, or an attraction mode
 * with a play control and a progress ring. Clicks on the panel, the arrows, the direction and info
 * buttons and the play control all reach onClick, which passes the current JSON and the clicked
 * view's id to the one registered listener. The play spinner and the progress ring keep flags, so
 * callers can ask whether each is on screen.
 */
package com.jalrivik.dctrail.view.component;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.LatLng;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.CommonUtil;

import java.io.IOException;
import java.io.InputStream;

public class InfoWindow extends RelativeLayout implements View.OnClickListener {

    /**
     * setInformation compares the JSON "type" against TYPE_STATION only, so any other value, not
     * just TYPE_ATTRACTION, takes the attraction layout.
     */
    public static final int TYPE_ATTRACTION = 1;
    public static final int TYPE_STATION = 2;
    private Context context = null;
    /**
     * Changed only by show() and hide(); a direct setVisibility call leaves it unchanged.
     */
    private boolean isShow;
    JSONObject jsonData;
    InfoWindowListener listener;
    private LatLng latLng;
    private Animation loadingAnim;
    private boolean isLoadingShow;
    private boolean isProgressBarShow;
    private int type;
    private int mediaId;
    private int informationId;
    RelativeLayout contentPanel;
    ImageView leftBtn;
    ImageView rightBtn;
    TextView titleLabel;
    ImageView icon;
    ImageView directionBtn;
    ImageView informationBtn;
    //停车点
    TextView stopContent;

    //公共游览点
    LinearLayout pointContent;

    TextView pointTitle;
    TextView pointDescription;
    private ImageView playStatus;
    private RoundProgressBar progressBar;
    private ImageView loadingView;

    // 下一班公交车信息
    private View nextBusInfo;
    private ImageView nextBusLoading;
    private TextView nextBusCode;
    private TextView nextBusDesc;

    public InfoWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.info_window, this, true);
        // One animation instance is kept for the play spinner, so showLoading and hideLoading
        // start and clear the same object.
        loadingAnim = AnimationUtils.loadAnimation(context,R.anim.infodow_loading);
        //设置匀速旋转
        loadingAnim.setInterpolator(new LinearInterpolator());

        contentPanel = (RelativeLayout) findViewById(R.id.contentPanel);
        leftBtn = (ImageView) findViewById(R.id.leftBtn);
        rightBtn = (ImageView) findViewById(R.id.rightBtn);
        titleLabel = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
        directionBtn = (ImageView) findViewById(R.id.direction_btn);
        informationBtn = (ImageView) findViewById(R.id.info_btn);
        stopContent = (TextView) findViewById(R.id.stop_content);

        pointContent = (LinearLayout) findViewById(R.id.point_content);
        pointTitle = (TextView) findViewById(R.id.point_title);
        pointDescription = (TextView) findViewById(R.id.point_description);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        // The ring's maximum is 100, so values given to setProgressBar are read on that scale.
        progressBar.setMax(100);
        playStatus = (ImageView) findViewById(R.id.status);

        loadingView = (ImageView) findViewById(R.id.loading);

        nextBusInfo = findViewById(R.id.next_bus_info);
        nextBusLoading = (ImageView) findViewById(R.id.next_bus_loading);
        nextBusCode = (TextView) findViewById(R.id.next_bus_code);
        nextBusDesc = (TextView) findViewById(R.id.next_bus_desc);

        // Every clickable control shares this view's onClick, and the listener tells them apart by
        // view id.
        contentPanel.setOnClickListener( this);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        directionBtn.setOnClickListener(this);
        informationBtn.setOnClickListener(this);

        findViewById(R.id.play_control_btn).setOnClickListener( this);
    }

    /**
     * The flag lets callers skip starting the spinner again through isLoadingShow.
     */
    public void showLoading() {
        isLoadingShow = true;
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimation(loadingAnim);
    }

    public  void hideLoading() {
        isLoadingShow = false;
        loadingView.clearAnimation();
        // INVISIBLE rather than GONE keeps the spinner's space, so the panel does not change size.
        loadingView.setVisibility(INVISIBLE);
    }

    public void showNextBusLoading() {
        nextBusCode.setVisibility(GONE);
        nextBusDesc.setVisibility(GONE);
        nextBusLoading.setVisibility(VISIBLE);
        // An animation of its own, as clearing the play spinner's would stop this one too
        Animation nextBusAnim = AnimationUtils.loadAnimation(getContext(), R.anim.infodow_loading);
        nextBusAnim.setInterpolator(new LinearInterpolator());
        nextBusLoading.startAnimation(nextBusAnim);
    }

    /**
     * The code is always shown. A null desc hides the description line, and a non-null one is
     * shown and given focus.
     */
    public  void hideNextBusLoading(String code, String desc) {
        nextBusLoading.clearAnimation();
        nextBusLoading.setVisibility(GONE);
        nextBusCode.setVisibility(VISIBLE);
        nextBusCode.setText(code);

        if(desc != null) {
            nextBusDesc.setText(desc);
            nextBusDesc.setVisibility(VISIBLE);
            nextBusDesc.requestFocus();
            nextBusDesc.requestFocusFromTouch();
        } else {
            nextBusDesc.setVisibility(GONE);
        }
    }

    public void showProgressBar() {
        isProgressBarShow = true;
        // Progress is reset to 0 on each show, so the previous track's value does not show for a
        // moment.
        progressBar.setProgress(0);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        isProgressBarShow = false;
        progressBar.setVisibility(INVISIBLE);
    }

    public boolean isProgressBarShow() {
        return isProgressBarShow;
    }

    public boolean isLoadingShow(){ return isLoadingShow; }

    public void setProgressBar(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * true means playing, so the stop icon is shown; false shows the play icon.
     */
    public void setBtnStatus(boolean isPlay) {
        if(isPlay) {
            playStatus.setImageDrawable(getResources().getDrawable(R.drawable.infowindow_stop_btn));
        }else {
            playStatus.setImageDrawable(getResources().getDrawable(R.drawable.infowindow_play_btn));
        }
    }

    public void setListener(InfoWindowListener listener)
    {
        this.listener = listener;
    }

    public int getType()
    {
        return type;
    }

    public int getMediaId()
    {
        return mediaId;
    }

    public int getInformationId()
    {
        return informationId;
    }

    /**
     * "type" and "id" must be present, because getInteger returns an Integer that is unboxed here,
     * and a missing key would throw a NullPointerException.
     */
    public void setInformation(JSONObject info) {
        jsonData = info;
        type = jsonData.getInteger("type");
        informationId = jsonData.getInteger("id");

        if (type == TYPE_STATION) {
            leftBtn.setVisibility(VISIBLE);
            rightBtn.setVisibility(VISIBLE);
            stopContent.setVisibility(VISIBLE);
            pointContent.setVisibility(GONE);
            playStatus.setVisibility(INVISIBLE);
            nextBusInfo.setVisibility(VISIBLE);

            // The title is built from the raw id string; for id 12 it reads "Stop 12".
            String title = "Stop " + info.getString("id");

            String stopName = info.getString("name");
            titleLabel.setText(title);
            stopContent.setText(stopName);

            // Every stop uses the same asset icon, cut to a round bitmap.
            Bitmap bitmap = getImageFromAssetsFile("page/pictures/stations.png");
            icon.setImageBitmap(CommonUtil.toRoundBitmap(bitmap));

            // The next-bus area starts out loading and stays that way until hideNextBusLoading is
            // called with the result.
            showNextBusLoading();
        } else {
            stopContent.setVisibility(GONE);
            leftBtn.setVisibility(INVISIBLE);
            rightBtn.setVisibility(INVISIBLE);
            pointContent.setVisibility(VISIBLE);
            playStatus.setVisibility(VISIBLE);
            nextBusInfo.setVisibility(GONE);

            // getIntValue gives 0 when "mediaId" is missing, so the attraction branch does not
            // fail on that key.
            mediaId = jsonData.getIntValue("mediaId");

            String pointName = info.getString("name");
            String nearByStation = info.getString("nearByStation");
            titleLabel.setText(pointName);
            // Only the first entry of "stations" is shown after the label, so the array must hold
            // at least one item.
            pointTitle.setText(getResources().getString(R.string.inforwindow_point_title) + " " + info.getJSONArray("stations").get(0));
            pointDescription.setText(nearByStation);

            // The icon path comes from the id: id 3 loads "page/pictures/attraction_3.png".
            Bitmap bitmap = getImageFromAssetsFile("page/pictures/attraction_" + info.getInteger("id") + ".png");
            icon.setImageBitmap(CommonUtil.toRoundBitmap(bitmap));
        }

    }

    public boolean isShow(){
        return isShow;
    }

    public void show() {
        isShow = true;
        setVisibility(VISIBLE);
    }

    public void hide() {
        isShow = false;
        setVisibility(GONE);
    }

    /**
     * The listener is optional. jsonData stays null until setInformation is called.
     */
    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.onClickBtn(jsonData, v.getId());
        }
    }

    /**
     * Returns null if the asset cannot be opened; the IOException is only printed.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * id is the view id of the control that was clicked, and info is the JSON last passed to
     * setInformation, or null before that.
     */
    public interface InfoWindowListener {
        void onClickBtn(JSONObject info,int id);
    }
}
