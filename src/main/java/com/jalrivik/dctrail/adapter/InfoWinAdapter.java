/*
 * Supplies a custom Google Maps info window, inflating a new info_window view each time the map
 * asks. getInfoWindow copies the marker's position, snippet and title into fields, then builds the
 * view from them, so the two steps must run in that order. Button clicks are routed to the host
 * activity, which must be a MainActivity. Titles containing "location_" get the stop layout; all
 * other markers get the point layout.
 */
package com.jalrivik.dctrail.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.activity.MainActivity;

public class InfoWinAdapter implements GoogleMap.InfoWindowAdapter, View.OnClickListener {

    private Activity activity = null;
    ImageView leftBtn;
    ImageView rightBtn;
    TextView titleLabel;
    ImageView icon;
    ImageView directionBtn;
    ImageView informationBtn;
    TextView stopContent;
    LinearLayout pointContent;
    TextView pointTitle;
    TextView pointDescription;

    /**
     * Hold the values of the marker most recently passed to getInfoWindow.
     */
    private LatLng latLng;
    private String  snippet;
    private String  title;

    public interface InfoWindowListener
    {
        public void onClickBtn(Marker pointMar, int index);
    }

    public InfoWinAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow always returns a view, so the map never uses this method's result.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        initData(marker);
        return initView();
    }

    private void initData(Marker marker) {
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        title = marker.getTitle();
    }

    @NonNull
    private View initView() {
        // Inflated with no parent because the map renders the returned view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.info_window, null);

        leftBtn = (ImageView)view.findViewById(R.id.leftBtn);
        rightBtn = (ImageView)view.findViewById(R.id.rightBtn);
        titleLabel = (TextView)view.findViewById(R.id.title);
        icon = (ImageView)view.findViewById(R.id.icon);
        directionBtn = (ImageView)view.findViewById(R.id.direction_btn);
        informationBtn = (ImageView)view.findViewById(R.id.info_btn);
        stopContent = (TextView)view.findViewById(R.id.stop_content);
        pointContent = (LinearLayout)view.findViewById(R.id.point_content);
        pointTitle = (TextView)view.findViewById(R.id.point_title);
        pointDescription = (TextView)view.findViewById(R.id.point_description);

        // This cast throws ClassCastException if the adapter was built with any activity other
        // than MainActivity.
        leftBtn.setOnClickListener((MainActivity)activity);
        rightBtn.setOnClickListener((MainActivity)activity);
        directionBtn.setOnClickListener((MainActivity)activity);
        informationBtn.setOnClickListener((MainActivity)activity);

        // The title is shown as is, prefix included. A null title would throw at the contains
        // check below.
        titleLabel.setText(title);
        // Stop markers are titled with the "location_" prefix; everything else is a point of interest
        if (title.contains("location_")) {
            leftBtn.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            stopContent.setText(snippet);
            stopContent.setVisibility(View.VISIBLE);
            pointContent.setVisibility(View.GONE);
        } else {
            stopContent.setVisibility(View.GONE);
            leftBtn.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
            pointDescription.setText(snippet);
            pointContent.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only a default branch exists, so any click delivered to this adapter is ignored.
        switch (v.getId())
        {
            default: {
                break;
            }
        }
    }
}
