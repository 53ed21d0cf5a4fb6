/*
 * Shows a Google Map with attraction, station and live bus markers and a route line, and swaps it
 * for web pages picked from a bottom menu. Worker threads fetch the attraction, station and guide
 * lists, a second station list keyed by sequence number, route points, announcements and the
 * latest app version, and post each result to the main thread. There markers are built, and once
 * all three lists are present they are merged into one JSON file. Marker taps fill a shared info
 * window that appears when the camera settles, and audio player callbacks keep that window, a
 * floating stop button and the playing attraction's icon in step. Location messages on a Handler
 * open or play the nearest attraction within 100 m.
 */
package com.jalrivik.dctrail.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.model.Bus;
import com.jalrivik.dctrail.model.Media;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.utils.AppUtil;
import com.jalrivik.dctrail.utils.CacheActivity;
import com.jalrivik.dctrail.utils.CommonUtil;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.CopyAssetsFiles;
import com.jalrivik.dctrail.utils.DataStorage;
import com.jalrivik.dctrail.utils.FragmentStack;
import com.jalrivik.dctrail.utils.GpsManager;
import com.jalrivik.dctrail.utils.HttpRequestor;
import com.jalrivik.dctrail.utils.LogUtil;
import com.jalrivik.dctrail.utils.MyLocationManager;
import com.jalrivik.dctrail.utils.RunningBusRequestor;
import com.jalrivik.dctrail.utils.SDKJsInterface;
import com.jalrivik.dctrail.utils.TitleBarListener;
import com.jalrivik.dctrail.view.component.AnnouncementBar;
import com.jalrivik.dctrail.view.component.InfoWindow;
import com.jalrivik.dctrail.view.component.MenuBar;
import com.jalrivik.dctrail.view.component.PermissionAlert;
import com.jalrivik.dctrail.view.component.RoundProgressBar;
import com.jalrivik.dctrail.view.component.TitleBar;
import com.jalrivik.dctrail.view.page.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements many listener interfaces so that the map, menu, title bar, info window, JS bridge,
 * audio player and bus poller all call back into this one activity, which owns the shared marker
 * maps, page references and playback flags declared below.
 */
public class MainActivity extends BaseActivity implements  MenuBar.MenuBarListener,
        View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener, InfoWindow.InfoWindowListener,
        SDKJsInterface.ViewInterface, View.OnTouchListener, AudioPlayerController.AudioPlayerControllerListener,
        RunningBusRequestor.RunningBusRequestorListener, GoogleMap.InfoWindowAdapter, TitleBarListener {
    /**
     * Also used as this activity's key in AudioPlayerController, added in onCreate and removed
     * under the same key in onDestroy.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Sent as "defaultData" in every fragment bundle built by openView.
     */
    String netData = null;
    /**
     * Raw response text of the attraction list; createAttractions parses its "result" array into
     * attractionDataList.
     */
    String attractionData = null;
    JSONArray attractionDataList;
    /**
     * Raw response text of the guide list; createGuideAttractions parses its "result" array. It is
     * only passed on to saveFile and gets no markers.
     */
    String guideAttractionData = null;
    JSONArray guideAttractionDataList;
    /**
     * Raw response text of the station list; createStations parses its "result" array into
     * stationDataList.
     */
    String stationData = null;
    JSONArray stationDataList;
    /**
     * Raw route response; createRouteAction reads the "points" array inside its "result" string.
     */
    String routesData = null;
    // k: Etour station seq, v: Etour station data
    ArrayMap<Integer, JSONObject> etourStationMap = new ArrayMap<>();

    /**
     * Read from the launching intent with defaults 3 and 2, and passed to animation() in both
     * onCreate and onPause.
     */
    private int animInIndex, animOutIndex;
    private MenuBar menuBar = null;
    private TitleBar titleBar = null;
    private AnnouncementBar announcementBar = null;
    private FragmentManager fm;
    private RelativeLayout mapBox;
    /**
     * Attraction markers keyed by the attraction JSON "id". Playback code, auto-play and the see
     * button use it to find a marker for an attraction id.
     */
    private Map<Integer, Marker> attractionMarkerMap;
    /**
     * Station markers keyed by the station JSON "id". moveStop treats these ids as a sequence to
     * step through.
     */
    private Map<Integer, Marker> stationMarkerMap;
    GoogleMap googleMap;
    /**
     * Largest station id seen by createStations. Together with minStationSort it gives the range
     * moveStop wraps around in.
     */
    private int maxStationSort;
    private int minStationSort = 1;

    /**
     * Attraction and station markers mapped to their JSON object, which createAttractions and
     * createStations tag with a "type". Bus markers are kept apart in busMarkerData, and
     * onMarkerClick checks this map first.
     */
    private Map<Marker, JSONObject> markerData;
    /**
     * Live bus markers mapped to their Bus record. onSuccess removes and rebuilds them on every
     * successful poll.
     */
    private Map<Marker, Bus> busMarkerData = new HashMap<>();

    /**
     * Time of the last back press that showed the exit notice. A second press within 2000 ms of it
     * closes the activity.
     */
    private long exitTime = 0;
    /**
     * Zoom level for the initial camera in onMapReady and for the re-centre button.
     */
    private float zoom = 14.6f;

    /**
     * Static, so the flags below outlive a single activity instance in the same process.
     * isShowPoints is reloaded from DataStorage in initView, but isAutoPlay is not persisted.
     */
    private static boolean isExit;
    private static boolean isShowPoints;
    private ImageView directionMyBtn;
    private ImageView seeBtn;
    private ImageView directionMapBtn;
    private ImageView autoPlayBtn;
    private View stopPlayingBtn;
    private RoundProgressBar playingAttractionProgress;

    private static boolean isAutoPlay;

    /**
     * Used together by onCameraIdle so that the info window is shown after a camera move started
     * by a marker tap. The camera callback's onCancel clears both.
     */
    private Marker preMarker;
    private Marker clickedMarker;

    /**
     * Polls live bus positions and answers next-bus requests for one station. It runs only while
     * the map page is shown.
     */
    private RunningBusRequestor runningBusRequestor;
    /**
     * Inflated once in onMapReady and handed to the map for every bus marker info window.
     * onMarkerClick rewrites its text before showing it.
     */
    private View busMarkInfoWindowView;

    /**
     * Web pages created on first use and then reused. activePage is the one currently shown, or
     * null while the map is shown.
     */
    private Page explorePage, guidePage, ticketPage, helpPage, activePage;

    private InfoWindow infoWindow;

    /**
     * isStopPlayingBtnShow mirrors whether the floating stop button is visible. isCheckForce stays
     * true after a forced update prompt, so onResume shows the prompt again.
     */
    private boolean isStopPlayingBtnShow, isCheckForce;
    private Context mContext;
    /**
     * Runs on the main thread's looper, so the UI work inside is allowed even though the messages
     * come from the bus requestor and the location manager. It returns false for every message.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case Constants.HANDLER_MSG_RECEIVE_RUNNING_BUSES_STATION:
                    // Picks the bus with the smallest ETA in seconds. For ETAs 600 and 300 it
                    // picks the second; 300 / 60 gives 5, and the snippet reads "Arrival: 5 - 15
                    // mins". Integer division truncates, so 359 seconds also gives 5.
                    ArrayList<Bus> buses = message.getData().getParcelableArrayList("list");
                    String title = null, snippet = null;
                    if (buses != null && buses.size() > 0) {
                        Bus minEtaBus = buses.get(0);
                        int minEta = buses.get(0).getEta();
                        for (Bus b : buses) {
                            if (b.getEta() < minEta) {
                                minEta = b.getEta();
                                minEtaBus = b;
                            }
                        }
                        title = "Next Bus: " + minEtaBus.getCode();
                        int minutes = (minEtaBus.getEta() / 60);
                        snippet = "Arrival: " + minutes + " - " + (minutes + 10) + " mins  (ETA may be affected by traffic conditions)";
                    } else {
                        // With no buses the snippet stays null, and only the title is passed to
                        // the info window.
                        title = "No bus Available";
                    }

                    infoWindow.hideNextBusLoading(title, snippet);
                    break;
                case Constants.HANDLER_MSG_UPDATE_LOCATION:
                    // Auto-play and auto-show each run on the same location when their flags are
                    // set. They keep separate stored previous ids, so each decides on its own
                    // whether the nearest attraction is new.
                    Location location = message.getData().getParcelable("LocationObject");
                    if (isAutoPlay) {
                        if (null != location) autoPlayAttractionInfo(location);
                    }
                    if (isShowPoints && null != location) autoShowAttractionInfo(location);
                    break;
            }
            return false;
        }
    });

    /**
     * Passed to each animateCamera call. When an animation is interrupted, onCancel forgets the
     * tapped marker, so the following onCameraIdle does not open the info window for a move that
     * never finished.
     */
    private GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {

        public void onFinish() {
        }

        public void onCancel() {
            clickedMarker = null;
            preMarker = null;
        }
    };

    /**
     * Marker whose icon is swapped to the horn image while its audio plays and back to the point
     * image on stop, end or error.
     */
    private Marker playingAttractionMarker;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before initData starts fetches whose posted results
        // touch them. The JS bridge is pointed here before pages can call it, and FragmentStack
        // gets the fragment manager before any openView push.
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Finishes the activities recorded earlier, then records this one.
        CacheActivity.finishActivity();
        CacheActivity.addActivity(this);
        initView();
        initData();
        // The guide page loads only when the SHOW_GUIDE flag is stored; otherwise it is hidden at
        // once. The JS bridge's openMainPage hides it later.
        if (DataStorage.getInstance().getBoolean(this, Constants.SHOW_GUIDE)) {
            this.guidePage.loadUrl(CopyAssetsFiles.getPath(this, Constants.GUIDE_PAGE));
        } else {
            this.guidePage.setVisibility(View.GONE);
        }
        SDKJsInterface.setViewInterface(this);
        animInIndex = getIntent().getIntExtra("animInIndex", 3);
        animOutIndex = getIntent().getIntExtra("animOutIndex", 2);
        animation(animInIndex, animOutIndex);
        runningBusRequestor = new RunningBusRequestor(this);
        // Bus polling starts at once because the map is the first page shown.
        runningBusRequestor.start();
        fm = getSupportFragmentManager();
        FragmentStack.setFragmentManager(fm);

        AudioPlayerController.getInstance().addListener(TAG, this);

        // Runs in the background; a prompt appears only if the server reports a newer version.
        checkAppVersionRequest();
    }

    private void initView() {
        guidePage = (Page) findViewById(R.id.guidePage);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle("", true);
        titleBar.setRightBtn(R.drawable.index_language);
        titleBar.registerListener(this);

        menuBar = (MenuBar) findViewById(R.id.menuBar);
        menuBar.setListener(this);

        mapBox = (RelativeLayout) findViewById(R.id.rl_mapBox);
        // get/init the map here
        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later. Until then googleMap is null, and the create methods for
        // attractions, stations and routes return early.
        mMapFragment.getMapAsync(this);

        infoWindow = (InfoWindow) findViewById(R.id.inforWindow);
        infoWindow.setListener(this);

        directionMyBtn = (ImageView) findViewById(R.id.direction_my_btn);
        directionMyBtn.setOnClickListener(this);

        seeBtn = (ImageView) findViewById(R.id.see_btn);
        // Restores the stored marker visibility so the button image matches it.
        isShowPoints = (DataStorage.getInstance().getBoolean(this, "isShowPoints"));
        seeBtn.setImageResource(isShowPoints ? R.drawable.img_see : R.drawable.img_unsee);
        seeBtn.setOnClickListener(this);

        directionMapBtn = (ImageView) findViewById(R.id.direction_map_btn);
        directionMapBtn.setOnClickListener(this);

        autoPlayBtn = (ImageView) findViewById(R.id.auto_play_btn);
        autoPlayBtn.setOnClickListener(this);
        // These touch listeners only swap pressed images; onTouch returns false, so the click
        // listeners set above still fire.
        directionMyBtn.setOnTouchListener(this);
        seeBtn.setOnTouchListener(this);
        directionMapBtn.setOnTouchListener(this);
        autoPlayBtn.setOnTouchListener(this);

        stopPlayingBtn = findViewById(R.id.stop_btn);
        stopPlayingBtn.setOnClickListener(this);

        playingAttractionProgress = (RoundProgressBar) findViewById(R.id.main_progress_bar);
        // The ring is on a 0 to 100 scale, and onUpdate feeds curTime into it while the info
        // window is hidden.
        playingAttractionProgress.setMax(100);

        announcementBar = (AnnouncementBar) findViewById(R.id.bar_announcement);
        // Closing the bar puts the exclamation icon on the left title button, and tapping the
        // bar's content opens the announcement page just as that button does.
        announcementBar.registerListener(new AnnouncementBar.AnnouncementBarListener() {
            @Override
            public void onCloseBtnClick() {
                titleBar.setLeftBtn(R.drawable.exclamatory_mark);
            }

            @Override
            public void onContentClick() {
                onLeftBtnClick();
            }
        });
    }

    private void initData() {
        // The maps are created before the fetch threads start, because the results those threads
        // post to the main thread fill them.
        attractionMarkerMap = new HashMap<>();
        stationMarkerMap = new HashMap<>();
        markerData = new HashMap<>();
        getMapData();
        getAnnouncementData();
    }

    private void checkAppVersionRequest() {
        // A failed request leaves data null, and then nothing happens. The prompt is scheduled
        // only when status.code is 0; the result's version string and isForce flag are handed to
        // checkVersion on the main thread, since the alert is a view.
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.example/rest/api/app/check_version?appId=Android&appKey=YOUR_APP_KEY";
                // logged without the app key
                String logUrl = "http://api.example/rest/api/app/check_version?appId=Android";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl);
                    data = httpRequestor.doGet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.i(Constants.LOG_INFO_TAG, logUrl + "=" + data);
                if (null != data) {
                    JSONObject data_JO = JSON.parseObject(data);
                    if (0 == ((Integer) ((JSONObject) data_JO.get("status")).get("code"))) {
                        JSONObject result_JO = (JSONObject) data_JO.get("result");
                        final String version = (String) result_JO.get("version");
                        final int isForce = (Integer) result_JO.get("isForce");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkVersion(version, isForce);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Compares dot-separated integer parts from left to right and stops at the first part that
     * differs. For current "1.9_Beta" against server "1.10", the parts [1,9] and [1,10] differ by
     * 1 at index 1, so the prompt shows. For "2" against "2.0" the missing part counts as 0, so
     * there is no prompt. A part that is not an integer makes parseInt throw.
     */
    private void checkVersion(String serverVersionStr, int isForce) {
        String currentVersionName = AppUtil.getVersionName(mContext);
        // The versions are compared part by part, so that 1.10 is newer than 1.9
        String[] currentParts = currentVersionName.replace("_Beta", "").split("\\.");
        String[] serverParts = serverVersionStr.split("\\.");
        int difference = 0;
        for (int i = 0; difference == 0 && i < Math.max(currentParts.length, serverParts.length); i++) {
            int currentVersionCode = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int serverVersionCode = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
            difference = serverVersionCode - currentVersionCode;
        }
        if (difference > 0) {
            alertUpdateVersion(isForce);
        }
    }

    /**
     * When isForce is 1 the left button is hidden, so only OK remains. Any other value adds a Skip
     * button that just dismisses the alert.
     */
    private void alertUpdateVersion(int isForce) {
        final PermissionAlert alert = new PermissionAlert(this);
        alert.setTitle("New Version");
        alert.setMessage("Please click OK to download new version");
        alert.setRightButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                String pkgName = getPackageName();
                try {
                    // Tries the store app's market URI first and falls back to the web page when
                    // no app can open it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
                }
            }
        });
        if (isForce == 1) {
            // Kept so onResume calls this method again with 1 each time the activity returns.
            isCheckForce = true;
            alert.setLeftBtnHide(true);
        } else {
            isCheckForce = false;
            alert.setLeftBtnHide(false);
            alert.setLeftButton("Skip", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the shown web page so it reflects changes made while the activity was in the
        // background.
        if (activePage != null) {
            activePage.onReload();
        }
        GpsManager.getInstance().getLocationInfo(this);
        if (isCheckForce) alertUpdateVersion(1);

        // Location updates are reopened only for point display. If the listener cannot be opened,
        // the permission alert is shown.
        if (isShowPoints) {
            if (!MyLocationManager.getManager(mContext).openLocationChangeListener(mHandler, Constants.HANDLER_MSG_UPDATE_LOCATION)) {
                MyLocationManager.getManager(mContext).showPermissionAlert();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replays the transition with the same indexes read in onCreate.
        animation(animInIndex, animOutIndex);
    }

    /**
     * Opens the announcement page in a separate activity and passes the stored "announcement" text
     * as its param.
     */
    @Override
    public void onLeftBtnClick() {
        Intent intent = new Intent(this, ABaseActivity.class);
        intent.putExtra("url", Constants.PAGE_ROOT + Constants.ANNOUNCEMENT_PAGE);
        intent.putExtra("title", "");
        intent.putExtra("isShowLogo", "1");
        intent.putExtra("leftBtnType", 1);
        intent.putExtra("param", DataStorage.getInstance().getString(this, "announcement"));
        intent.putExtra("animInIndex", 3);
        intent.putExtra("animOutIndex", 2);
        startActivity(intent);
    }

    @Override
    public void onRightBtnClick() {
        // Pushes the language page as a fragment with a back button and a "Save" text button.
        openView(Constants.LANGUAGE_PAGE, "", 0,
                TitleBar.LEFT_BTN_TYPE_BACK,
                TitleBar.RIGHT_BTN_TYPE_TEXT, "Save",
                1, 0, null);
    }

    @Override
    public void onMenuItemClick(int index) {
        // Hides the current web page before the new menu choice is shown.
        if (activePage != null) {
            activePage.hide();
        }
        showMenuPage(index);
    }

    /**
     * Index 1 is the map, 2 the ticket page, 3 the explore page and 4 the help page; any other
     * index does nothing. Bus polling stops for the web pages and restarts for the map. The map
     * case also restores the language button and re-registers this activity as the title bar
     * listener, because pages are given the same title bar in createWebView.
     */
    private void showMenuPage(int index) {
        switch (index) {
            case 2:
                runningBusRequestor.stop();
                showTicketPage();
                showWebView();
                break;
            case 1:
                showMapView();
                showFirstPage();
                runningBusRequestor.start();
                titleBar.rightBtnShow();
                titleBar.setRightBtn(R.drawable.index_language);
                titleBar.registerListener(this);
                break;
            case 3:
                runningBusRequestor.stop();
                showExplorePage();
                showWebView();
                break;
            case 4:
                runningBusRequestor.stop();
                showHelpPage();
                showWebView();
                titleBar.rightBtnHide();
                break;
        }
    }

    @Override
    public void onSuccess(List<Bus> list) {
        System.out.println("---------bus list request success " + list.size());
        // Every earlier bus marker is removed before the new list is drawn, so an empty list
        // clears the map of buses.
        for (Map.Entry<Marker, Bus> busEntry : busMarkerData.entrySet()) {
            Marker m = busEntry.getKey();
            m.remove();
        }
        busMarkerData.clear();
        for (Bus b : list) {
            MarkerOptions options = new MarkerOptions().icon(getBusMarkerBigBitmap()).position(
                    new LatLng(b.getLat(), b.getLng())).draggable(false);
            Marker busMarker = googleMap.addMarker(options);
            busMarkerData.put(busMarker, b);
        }
    }

    @Override
    public void onFailed() {
        System.out.println("---------bus list request failed");
    }

    /**
     * Returns the one shared view for any marker. The map shows it only for bus markers, because
     * onMarkerClick consumes taps on attraction and station markers by returning true.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return busMarkInfoWindowView;
    }

    /**
     * The map asks for contents only when getInfoWindow returns null. Here it returns the view
     * inflated in onMapReady before the adapter was set.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onStart(final Media media) {
        // Player callbacks may arrive off the main thread, so all view work is posted. In this and
        // the following callbacks, the open info window counts as showing the playing audio only
        // when it shows an attraction whose id and media id both equal the media's.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the info window is open its own controls show playback, so the floating
                // stop button is hidden. With the window closed, the stop button appears instead.
                if (infoWindow.isShow()) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getHornMarkerBigBitmap());
                        infoWindow.setBtnStatus(true);
                        infoWindow.showLoading();
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                } else {
                    stopPlayingBtn.setVisibility(View.VISIBLE);
                    isStopPlayingBtnShow = true;
                }
                // The horn icon moves from the previously playing marker to the marker of the
                // attraction now playing.
                if (isShowPoints) {
                    if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                    playingAttractionMarker = attractionMarkerMap.get(AudioPlayerController.getInstance().getPlayingAudio().getAttractionId());
                    if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getHornMarkerBigBitmap());
                }
            }
        });
    }

    @Override
    public void onPlay(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (infoWindow.isShow()) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                    // Audio has begun, so the matching window replaces its loading spinner with
                    // the progress bar.
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        infoWindow.hideLoading();
                        infoWindow.showProgressBar();
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                } else {
                    stopPlayingBtn.setVisibility(View.VISIBLE);
                    isStopPlayingBtnShow = true;
                }

                if (isShowPoints) {
                    if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                    playingAttractionMarker = attractionMarkerMap.get(AudioPlayerController.getInstance().getPlayingAudio().getAttractionId());
                    if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getHornMarkerBigBitmap());
                }
            }
        });
    }

    @Override
    public void onStop(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (infoWindow.isShow()) {
                    // Matching and non-matching windows are reset the same way. The marker icon
                    // and the floating stop button are reset after that, whether or not the window
                    // is open.
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                }

                if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());

                if (isStopPlayingBtnShow) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                }

            }
        });
    }

    @Override
    public void onError(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (infoWindow.isShow()) {
                    // Error handling resets the window, the marker icon and the stop button
                    // exactly as onStop does.
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                }
                if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                if (isStopPlayingBtnShow) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                }
            }
        });
    }

    @Override
    public void onEnd(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (infoWindow.isShow()) {
                    // Playback reaching its end resets the same state as onStop and onError.
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                }
                if (null != playingAttractionMarker) {
                    playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                }
                if (isStopPlayingBtnShow) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                }
            }
        });
    }

    @Override
    public void onUpdate(final Media media, final int curTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (infoWindow.isShow()) {
                    stopPlayingBtn.setVisibility(View.INVISIBLE);
                    isStopPlayingBtnShow = false;
                    // The first update after loading switches from the spinner to the progress bar
                    // once, guarded by isProgressBarShow. Every update then moves the bar to
                    // curTime.
                    if (infoWindow.getType() == InfoWindow.TYPE_ATTRACTION && media.getAttractionId() == infoWindow.getInformationId() && media.getId() == infoWindow.getMediaId()) {
                        if (!infoWindow.isProgressBarShow()) {
                            if (infoWindow.isLoadingShow()) infoWindow.hideLoading();
                            infoWindow.showProgressBar();
                            infoWindow.setBtnStatus(true);
                        }
                        infoWindow.setProgressBar(curTime);
                    } else {
                        infoWindow.hideLoading();
                        infoWindow.hideProgressBar();
                        infoWindow.setBtnStatus(false);
                    }
                } else {
                    stopPlayingBtn.setVisibility(View.VISIBLE);
                    isStopPlayingBtnShow = true;
                }
                // The ring on the floating stop button tracks progress only while that button is
                // shown.
                if (isStopPlayingBtnShow) {
                    playingAttractionProgress.setProgress(curTime);
                }
                if (isShowPoints) {
                    if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                    // Re-resolves the horn marker on each update, and skips it when the player
                    // reports no current audio.
                    if (AudioPlayerController.getInstance().getPlayingAudio() != null) {
                        playingAttractionMarker = attractionMarkerMap.get(AudioPlayerController.getInstance().getPlayingAudio().getAttractionId());
                        if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getHornMarkerBigBitmap());
                    }
                }
            }
        });
    }

    private void getMapData() {
        // get attraction data
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.example/rest/api/attraction/list?appId=Android&appKey=YOUR_APP_KEY";
                // logged without the app key
                String logUrl = "http://api.example/rest/api/attraction/list?appId=Android";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl);
                    data = httpRequestor.doGet(url);
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl + "=" + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the request throws, data stays null and the list is never built in this
                // session, because the fetch is not repeated.
                if (null != data) {
                    final String fData = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attractionData = fData;
                            createAttractions();
                        }
                    });
                }
            }
        }.start();

        // get station data
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.example/rest/api/station/list?appId=Android&appKey=YOUR_APP_KEY";
                // logged without the app key
                String logUrl = "http://api.example/rest/api/station/list?appId=Android";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl);
                    data = httpRequestor.doGet(url);
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl + "=" + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (null != data) {
                    final String fData = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stationData = fData;
                            createStations();
                        }
                    });
                }
            }
        }.start();

        // get guider attraction data
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.example/rest/api/attraction/guideList?appId=Android&appKey=YOUR_APP_KEY";
                // logged without the app key
                String logUrl = "http://api.example/rest/api/attraction/guideList?appId=Android";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl);
                    data = httpRequestor.doGet(url);
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl + "=" + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (null != data) {
                    // Unlike the other lists this one is stored before posting, and the posted
                    // step only parses it.
                    guideAttractionData = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGuideAttractions();
                        }
                    });
                }
            }
        }.start();

        // get Etour data
        new Thread() {
            @Override
            public void run() {
                String url = "https://bus.example:443/api/customer_api/v1/access_token/apply?develop_name=YOUR_DEVELOP_NAME&develop_key=YOUR_DEVELOP_KEY";
                // Starts as an empty string so that a failed token request is caught by the
                // isEmpty check below. It is reset to null before the second request so a failed
                // station request is caught too.
                String data = "";
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    data = httpRequestor.doGet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(data)) {
                    JSONObject tokenJO = JSON.parseObject(data);
                    String token = tokenJO.getString("accessToken");
                    if (!TextUtils.isEmpty(token)) {
                        data = null;
                        // A second request that uses the token from the first one to fetch the
                        // station list of a fixed line.
                        String etourStationListUrl = "https://bus.example/api/customer_api/v1/line/stations?access_token=" + token + "&line_id=21";
                        try {
                            HttpRequestor httpRequestor = new HttpRequestor();
                            data = httpRequestor.doGet(etourStationListUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != data) {
                            JSONObject stationListJO = JSON.parseObject(data);
                            final JSONArray stationListJA = stationListJO.getJSONArray("stations");
                            // The map is read on the main thread, so it is filled there
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each external station is keyed by its "seq" value. A
                                    // repeated seq keeps the last object.
                                    for (JSONObject jo : stationListJA.toArray(new JSONObject[stationListJA.size()])) {
                                        Integer etourSort = jo.getInteger("seq");
                                        etourStationMap.put(etourSort, jo);
                                    }
                                }
                            });
                        }
                    }
                }

            }
        }.start();

    }

    private void createAttractions() {
        // Returns until both the response text and the map exist. See getMapData for why the
        // markers are still built exactly once.
        if (null == attractionData || null == googleMap) return;
        attractionDataList = JSON.parseObject(attractionData).getJSONArray("result");
        for (JSONObject jo : attractionDataList.toArray(new JSONObject[attractionDataList.size()])) {
            MarkerOptions options = new MarkerOptions().icon(getPointMarkerBigBitmap()).position(
                    new LatLng(jo.getFloatValue("lat"), jo.getFloatValue("lng"))).draggable(false);
            Marker attractionMarker = googleMap.addMarker(options);
            // New markers follow the current show-points setting. The see button and auto-play
            // change them later through attractionMarkerMap.
            attractionMarker.setVisible(isShowPoints);
            // Tags the JSON with its type. onMarkerClick and onClickBtn branch on this tag, and
            // the info window receives the same object.
            jo.put("type", InfoWindow.TYPE_ATTRACTION);
            markerData.put(attractionMarker, jo);
            attractionMarkerMap.put(jo.getInteger("id"), attractionMarker);
        }
        saveFile();
    }

    /**
     * Needs no map, so it only parses the list and tries saveFile.
     */
    private void createGuideAttractions() {
        if (null == guideAttractionData) return;
        guideAttractionDataList = JSON.parseObject(guideAttractionData).getJSONArray("result");
        saveFile();
    }

    private void createStations() {
        if (null == stationData || null == googleMap) return;
        stationDataList = JSON.parseObject(stationData).getJSONArray("result");
        // Resets the maximum to one below the minimum so the loop's comparisons find the largest
        // id. With ids 1 to 12, maxStationSort ends at 12.
        maxStationSort = minStationSort - 1;
        for (JSONObject jo : stationDataList.toArray(new JSONObject[stationDataList.size()])) {
            // Each station icon is a rendered label showing the station's id.
            MarkerOptions options = new MarkerOptions().icon(getStopMarkerBigBitmap(jo.getInteger("id"))).position(
                    new LatLng(jo.getFloatValue("lat"), jo.getFloatValue("lng"))).draggable(false);
            Marker stationMarker = googleMap.addMarker(options);
            jo.put("type", InfoWindow.TYPE_STATION);
            markerData.put(stationMarker, jo);
            stationMarkerMap.put(jo.getInteger("id"), stationMarker);
            int currentNum = jo.getInteger("id");
            if (currentNum > maxStationSort) {
                maxStationSort = currentNum;
            }
        }
        saveFile();
    }

    private void saveFile() {
        // Writes only once all three lists are parsed. Each of the three create methods calls
        // this, so the last list to arrive triggers the write.
        if (null != attractionDataList && null != stationDataList && null != guideAttractionDataList) {
            JSONObject data = new JSONObject();
            data.put("attractions", attractionDataList);
            data.put("guideAttractions", guideAttractionDataList);
            data.put("stations", stationDataList);
            for (JSONObject o : attractionDataList.toArray(new JSONObject[attractionDataList.size()])) {
                // The first entry of an attraction's "stations" array gives its nearby station.
                // With [3, ...] and station 3 named "X", the text is "3: X". The objects changed
                // here are the same ones held in markerData.
                Integer key = o.getJSONArray("stations").getInteger(0);
                JSONObject stationJson = markerData.get(stationMarkerMap.get(key));
                o.put("nearByStation", key + ": " + stationJson.getString("name"));
            }
            CopyAssetsFiles.saveFileToCopyPath(this, Constants.DATA_FILE_NAME, data.toJSONString());
        }
    }

    /**
     * Called from onMapReady, so the route is fetched each time the map becomes ready. The
     * polyline is drawn on the main thread after the response arrives.
     */
    public void createRoute() {
        // get routesData
        new Thread() {
            @Override
            public void run() {
                String url = "https://bus.example/api/line/trail?line_id=21";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, url);
                    data = httpRequestor.doGet(url);
                    LogUtil.i(Constants.LOG_INFO_TAG, url + "=" + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (null != data) {
                    routesData = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createRouteAction();
                        }
                    });
                }
            }
        }.start();
    }

    private void createRouteAction() {
        // Returns while either the response or the map is missing.
        if (null == routesData || null == googleMap) return;
        JSONObject dataJO = JSON.parseObject(routesData);
        JSONObject resultJO = JSON.parseObject(dataJO.getString("result"));
        JSONArray routePoints = resultJO.getJSONArray("points");

        PolylineOptions options;
        float mDensity = getResources().getDisplayMetrics().density;

        options = new PolylineOptions();
        // Opaque red in ARGB form. The width is 18 at any screen density other than 1.0 and 6 at
        // exactly 1.0.
        options.color(0xffff0000);
        if (mDensity != 1.0F) {
            options.width(18.0F);
        } else {
            options.width(6.0F);
        }

        // Each point string holds longitude, then latitude, separated by a pipe, so "a|b" becomes
        // LatLng(b, a).
        for (int k = 0; k < routePoints.size(); k++) {
            String r = routePoints.getString(k);
            String[] str = r.split("\\|");
            options.add(new LatLng(Double.valueOf(str[1]), Double.valueOf(str[0])));
        }
        googleMap.addPolyline(options);
    }

    /**
     * Joins the lines of an asset file without line breaks between them. On an exception it
     * returns whatever was read before it, which is an empty string if opening failed.
     */
    public  String getFromAssets(String fileName){
        String Result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName) );
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null)
                Result += line;
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }


    /**
     * Same as getFromAssets but reads from the app's internal files directory; errors are printed
     * and the text read so far is returned.
     */
    public String getFromStorage(String fileName)
    {
        String Result = "";
        try
        {
            File urlFile = new File(getFilesDir() + "/" + fileName);
            FileInputStream inputStream = new FileInputStream(urlFile);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                Result += line;
            bufReader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Result;
    }

    private void showFirstPage() {
        // Stops the previous page from receiving audio events before the map takes over with no
        // active page.
        if (null != activePage) activePage.unregisterAudioPlayListener();
        activePage = null;
        titleBar.setTitle("", true);
        titleBar.show();
        announcementBar.show();
    }

    /**
     * The ticket, explore and help pages follow one pattern. The first visit creates the page and
     * registers its audio listener, and later visits reload it. The page that was active loses its
     * audio listener first.
     */
    private void showTicketPage() {
        if (null != activePage) activePage.unregisterAudioPlayListener();
        if (null == ticketPage) {
            String path = CopyAssetsFiles.getPath(this, Constants.TICKET_PAGE);
            ticketPage = createWebView(path);
            ticketPage.registerAudioPlayerListener();
        } else {
            ticketPage.onReload();
        }
        activePage = ticketPage;
        activePage.show();
        // Ticket and explore pages hide both the title bar and the announcement bar.
        titleBar.hide();
        announcementBar.hide();
    }

    private void showExplorePage() {
        if (null != activePage) activePage.unregisterAudioPlayListener();
        if (null == explorePage) {
            String path = CopyAssetsFiles.getPath(this, Constants.EXPLORE_PAGE);
            explorePage = createWebView(path);
            explorePage.registerAudioPlayerListener();
        } else {
            explorePage.onReload();
        }
        activePage = explorePage;
        activePage.show();
        titleBar.hide();
        announcementBar.hide();
    }

    private void showHelpPage() {
        if (null != activePage) activePage.unregisterAudioPlayListener();
        if (null == helpPage) {
            String path = CopyAssetsFiles.getPath(this, Constants.HELP_PAGE);
            helpPage = createWebView(path);
            helpPage.registerAudioPlayerListener();
        } else {
            helpPage.onReload();
        }
        activePage = helpPage;
        activePage.show();
        // The help page keeps the title bar but hides its left exclamation button.
        titleBar.setTitle("", true);
        titleBar.leftBtnHide(R.drawable.exclamatory_mark);
        titleBar.show();
        announcementBar.hide();
    }

    /**
     * params is the JSON text {"id": n} built in onClickBtn; the station and attraction pages
     * share this layout of arguments.
     */
    private void showStationPage(String params) {
        openView(Constants.STATION_PAGE, "", 0,
                TitleBar.LEFT_BTN_TYPE_BACK,
                TitleBar.RIGHT_BTN_TYPE_NULL, null,
                1, 0, params);
    }

    private void showAttractionsPage(String params) {
        openView(Constants.ATTRACTION_PAGE, "", 0,
                TitleBar.LEFT_BTN_TYPE_BACK,
                TitleBar.RIGHT_BTN_TYPE_NULL, null,
                1, 0, params);
    }

    /**
     * Clearing FragmentStack whenever the visible container switches keeps fragments pushed over
     * one view from staying on top of the other.
     */
    private void showWebView() {
        findViewById(R.id.viewContent).setVisibility(View.VISIBLE);
        mapBox.setVisibility(View.GONE);
        FragmentStack.clear();
    }

    private void showMapView() {
        findViewById(R.id.viewContent).setVisibility(View.GONE);
        mapBox.setVisibility(View.VISIBLE);
        FragmentStack.clear();
    }

    /**
     * Each page is added full size to viewContent on top of earlier pages; which one is seen is
     * left to the pages' show and hide calls.
     */
    private Page createWebView(String url) {
        Page web = new Page(this, null);
        web.setTitleBar(titleBar);
        web.openUrl(url);
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.viewContent);
        rl.addView(web, lparam);
        return web;
    }

    @Override
    public void openMainPage() {
        // JS bridge calls may come from a non-UI thread, so this and the other bridge methods post
        // their view work.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                guidePage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void openTicketPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menuBar.clickTicketItem();
            }
        });
    }

    @Override
    public void openLanguageSettingPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Selects the help menu item first, then pushes the language page above it and
                // hides the guide.
                menuBar.clickHelpItem();
                openView(Constants.LANGUAGE_PAGE, "", 1,
                        TitleBar.LEFT_BTN_TYPE_BACK,
                        TitleBar.RIGHT_BTN_TYPE_TEXT, "Save",
                        0, 0, "");
                guidePage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void openView(String data) {
        // Fields missing from the JSON become 0 for the int arguments through getIntValue, and
        // null for the strings.
        JSONObject dataJO = JSON.parseObject(data);
        openView(dataJO.getString("url"), dataJO.getString("title"),
                dataJO.getIntValue("titleBarType"), dataJO.getIntValue("leftBtnType"),
                dataJO.getIntValue("rightBtnType"), dataJO.getString("rightBtnText"),
                dataJO.getIntValue("lightBar"), dataJO.getIntValue("noAnimation"),
                dataJO.getString("params")
        );
    }

    public void openView(final String url, final String title,
                         final int titleBarType, final int leftBtnType,
                         final int rightBtnType, String rightBtnText,
                         final int lightBar, final int noAnimation,
                         final String params) {
        String path;
        // A url that does not start with "http", which also excludes "https", is treated as a
        // local page name and resolved to a file path.
        if (!url.startsWith("http")) {
            path = CopyAssetsFiles.getPath(MainActivity.this, url);
        } else {
            path = url;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", path);
        bundle.putString("title", title);
        bundle.putInt("titleBarType", titleBarType);
        bundle.putInt("leftBtnType", leftBtnType);
        bundle.putInt("rightBtnType", rightBtnType);
        // rightBtnText is left out of the bundle when null or empty.
        if (!TextUtils.isEmpty(rightBtnText)) {
            bundle.putString("rightBtnText", rightBtnText);
        }
        bundle.putString("params", params);
        bundle.putString("defaultData", netData);

        ABaseFragment frag = ABaseFragment.newInstance(bundle);
        FragmentStack.push(frag, R.id.fragmentContent);
    }

    @Override
    public void back(final int step) {
        // A negative step pops that many pages; zero or a positive step pops one. back(-3) pops
        // three fragments, and back(2) pops one.
        final int pageSize = step < 0 ? -step : 0;
        final int finalPageSize = pageSize == 0 ? 1 : pageSize;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentStack.pop(finalPageSize);
                // After popping, the fragment now on top reloads; with an empty stack the active
                // web page reloads instead.
                ABaseFragment current = (ABaseFragment) FragmentStack.getCurrentFragment();
                if (null != current) {
                    current.onReload();
                } else if (null != activePage) {
                    activePage.onReload();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        LogUtil.i(Constants.LOG_INFO_TAG, String.valueOf(isExit));
        // A fragment is popped first. Only when there is none does the double-press exit check
        // run.
        boolean popSuccess = FragmentStack.pop(1);
        if (!popSuccess) {
            // exitTime starts at 0, so the first press shows the notice. A press at t and another
            // at t+1500 ms exits, after audio is stopped; a gap over 2000 ms shows the notice
            // again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.msg_exit_notice), Toast.LENGTH_SHORT).show();
            } else {
                AudioPlayerController.getInstance().stop();
                super.onBackPressed();
            }
        } else {
            ABaseFragment current = (ABaseFragment) FragmentStack.getCurrentFragment();
            if (null != current) {
                current.onReload();
            } else if (null != activePage) {
                activePage.onReload();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Stops polling and detaches from the shared audio controller, which would otherwise keep
        // calling this destroyed activity.
        runningBusRequestor.stop();
        AudioPlayerController.getInstance().removeListener(TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.direction_my_btn:
                // Zooms to 15 on the device location when one is known; otherwise the permission
                // alert is shown.
                Location location = MyLocationManager.getManager(this).getMyLocation();
                if (null != location) {
                    googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(), location.getLongitude()),
                                    15), callback);
                } else {
                    try {
                        MyLocationManager.getManager(this).showPermissionAlert();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.see_btn:
                // Toggles the attraction markers, stores the choice, and opens or closes location
                // updates to match.
                isShowPoints = !isShowPoints;
                DataStorage.getInstance().putBoolean(MainActivity.this, "isShowPoints", isShowPoints);
                for (Marker m : attractionMarkerMap.values()) {
                    m.setVisible(isShowPoints);
                }
                seeBtn.setImageResource(isShowPoints ? R.drawable.img_see : R.drawable.img_unsee);
                if (isShowPoints) {
                    if (!MyLocationManager.getManager(mContext).openLocationChangeListener(mHandler, Constants.HANDLER_MSG_UPDATE_LOCATION)) {
                        MyLocationManager.getManager(mContext).showPermissionAlert();
                    }
                } else {
                    MyLocationManager.getManager(this).closeLocationChangeListener();
                }
                break;
            case R.id.direction_map_btn:
                if (null == googleMap) return;
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Constants.CENTER, zoom), callback);
                break;
            case R.id.auto_play_btn:
                // Auto-play turns on only if location updates can be opened; on failure the alert
                // is shown and the flag and icon stay as they were.
                if (!isAutoPlay) {
                    if (!MyLocationManager.getManager(this).openLocationChangeListener(mHandler, Constants.HANDLER_MSG_UPDATE_LOCATION)) {
                        MyLocationManager.getManager(this).showPermissionAlert();
                        return;
                    }
                } else {
                    MyLocationManager.getManager(this).closeLocationChangeListener();
                }
                isAutoPlay = !isAutoPlay;
                autoPlayBtn.setImageResource(isAutoPlay ? R.drawable.img_auto_play : R.drawable.img_unauto_play);
                break;
            case R.id.stop_btn:
                // Stops the audio and resets the marker icon and the floating button at once,
                // without waiting for the player's callbacks.
                AudioPlayerController.getInstance().stop();
                if (null != playingAttractionMarker) playingAttractionMarker.setIcon(getPointMarkerBigBitmap());
                stopPlayingBtn.setVisibility(View.INVISIBLE);
                isStopPlayingBtnShow = false;
                break;
        }
    }

    /**
     * Renders a freshly inflated layout off screen: measuring with UNSPECIFIED gives its natural
     * size, layout applies that size, and the drawing cache supplies the bitmap for the marker.
     * sort is the number shown on the label.
     */
    private BitmapDescriptor getStopMarkerBigBitmap(int sort) {
        View view = LayoutInflater.from(this).inflate(R.layout.mark_stop, null);
        TextView textView = (TextView) view.findViewById(R.id.number);
        textView.setText("" + sort);
        //open cache
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Same off-screen rendering as the station icon, without a number; used for attractions that
     * are not playing.
     */
    private BitmapDescriptor getPointMarkerBigBitmap() {
        View view = LayoutInflater.from(this).inflate(R.layout.mark_point, null);
        //open cache
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Same off-screen rendering; returns null when no bitmap is produced.
     */
    private BitmapDescriptor getBusMarkerBigBitmap() {
        View view = LayoutInflater.from(this).inflate(R.layout.mark_bus, null);
        //open cache
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        if (bmp == null) return null;
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Same off-screen rendering of the horn layout, marking the attraction whose audio is playing.
     */
    private BitmapDescriptor getHornMarkerBigBitmap() {
        View view = LayoutInflater.from(this).inflate(R.layout.horn_point, null);
        //open cache
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map closes the info window and brings back the floating buttons and
        // announcement bar. If audio is still playing, the floating stop button takes over from
        // the closed window.
        directionMapBtn.setVisibility(View.VISIBLE);
        directionMyBtn.setVisibility(View.VISIBLE);
        seeBtn.setVisibility(View.VISIBLE);
        autoPlayBtn.setVisibility(View.VISIBLE);
        infoWindow.hide();
        announcementBar.show();
        if (AudioPlayerController.getInstance().isPlaying()) {
            stopPlayingBtn.setVisibility(View.VISIBLE);
            isStopPlayingBtnShow = true;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Attraction and station markers are found in markerData. Bus markers are found in
        // busMarkerData.
        JSONObject data = markerData.get(marker);
        if (null != data) {
            clickedMarker = marker;
            // Draws the tapped marker above its neighbours.
            marker.setZIndex(1.0f);

            directionMapBtn.setVisibility(View.GONE);
            directionMyBtn.setVisibility(View.GONE);
            seeBtn.setVisibility(View.GONE);
            autoPlayBtn.setVisibility(View.GONE);
            announcementBar.hide();
            infoWindow.setInformation(data);
            int padding = 0;
            if (data.getInteger("type") == InfoWindow.TYPE_ATTRACTION) {
                stopPlayingBtn.setVisibility(View.INVISIBLE);
                isStopPlayingBtnShow = false;
                // Attraction windows get 38 bottom padding; station windows get 0 and drop any
                // loading or progress shown from an earlier attraction.
                padding = 38;
            } else {
                infoWindow.hideLoading();
                infoWindow.hideProgressBar();
            }
            infoWindow.setPadding(infoWindow.getPaddingLeft(), infoWindow.getPaddingTop(), infoWindow.getPaddingRight(), padding);
            // The window itself is shown by onCameraIdle once this 500 ms pan settles on the
            // marker.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 500, callback);
            if (data.getInteger("type") == InfoWindow.TYPE_STATION) {
                // The station's "sort" value is looked up as a seq key in the external station
                // map. With no match, "0" is sent as the station id. The reply arrives as a
                // HANDLER_MSG_RECEIVE_RUNNING_BUSES_STATION message.
                JSONObject etourStationObj = etourStationMap.get(data.getInteger("sort"));
                String stationId = null == etourStationObj ? "0" : etourStationObj.getString("id");
                runningBusRequestor.requestStationBusInfo(stationId, mHandler);
            }
            // Returning true stops the map's default tap handling for attraction and station
            // markers.
            return true;
        } else if (busMarkerData.get(marker) != null) {
            // Bus markers reuse the shared info window view: a next station number of 0 or a null
            // name is shown as "-".
            Bus busData = busMarkerData.get(marker);
            ((TextView) busMarkInfoWindowView.findViewById(R.id.bus_code)).setText(busData.getCode());
            ((TextView) busMarkInfoWindowView.findViewById(R.id.bus_next_station)).setText("Next Stop: " + (busData.getNextStationNumber() != 0 ? busData.getNextStationNumber() + "" : "-") + " - " + (busData.getNextStationName() != null ? busData.getNextStationName() : "-"));
            marker.showInfoWindow();
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Turns off the map's own location button and toolbar; the floating buttons take their
        // place.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);


        this.googleMap = googleMap;

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraIdleListener(this);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.CENTER, zoom));
        // Inflated before the adapter is registered, so getInfoWindow has a view to return.
        busMarkInfoWindowView = getLayoutInflater().inflate(R.layout.marker_bus_infowindow, null);
        googleMap.setInfoWindowAdapter(this);


        // Builds markers from any lists that arrived before the map was ready, then starts the
        // route fetch.
        createStations();
        createAttractions();
        createRoute();

        enableMyLocation();
    }

    /**
     * Enables the My Location layer if a location permission has been granted.
     */
    private void enableMyLocation() {
        // Either fine or coarse location permission is enough. Only when both are missing does it
        // return without turning on the layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            return;
        }
        // Access to the location has been granted to the app.
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Any camera move, including the pan a marker tap starts, hides the window and shows the
        // floating buttons; onCameraIdle decides whether the window comes back.
        directionMapBtn.setVisibility(View.VISIBLE);
        directionMyBtn.setVisibility(View.VISIBLE);
        seeBtn.setVisibility(View.VISIBLE);
        autoPlayBtn.setVisibility(View.VISIBLE);
        infoWindow.hide();
    }

    @Override
    public void onCameraIdle() {
        // The window opens only when the idle follows a marker tap. A second tap on the same
        // marker in a row does not show it again and clears preMarker, so the following tap shows
        // it.
        if (null != clickedMarker) {
            if (preMarker == clickedMarker) {
                preMarker = null;
            } else {
                // With nothing playing, stale playback controls are cleared before the window
                // appears.
                if (!AudioPlayerController.getInstance().isPlaying()) {
                    infoWindow.hideProgressBar();
                    infoWindow.hideLoading();
                    infoWindow.setBtnStatus(false);
                }
                infoWindow.show();
                directionMapBtn.setVisibility(View.GONE);
                directionMyBtn.setVisibility(View.GONE);
                seeBtn.setVisibility(View.GONE);
                autoPlayBtn.setVisibility(View.GONE);
                preMarker = clickedMarker;
            }
        }

        // Cleared on every idle so a plain drag never opens the window.
        clickedMarker = null;
    }

    @Override
    public void onClickBtn(JSONObject data, int btnId) {
        switch (btnId) {
            // Both the info button and the content panel open the detail page, passing {"id": n}
            // built from the marker's JSON.
            case R.id.info_btn:
            case R.id.contentPanel:
                JSONObject params = new JSONObject();
                params.put("id", data.getIntValue("id"));
                if (data.getInteger("type") == InfoWindow.TYPE_STATION) {
                    showStationPage(params.toJSONString());
                } else {
                    showAttractionsPage(params.toJSONString());
                }
                break;
            case R.id.direction_btn:
                String title = null;
                // Only attractions pass their name as the destination title; stations pass null.
                if (data.getInteger("type") == InfoWindow.TYPE_ATTRACTION)
                    title = data.getString("name");
                CommonUtil.getInstance().mapDirection(this, data.getFloat("lat"), data.getFloat("lng"), title);
                break;
            case R.id.leftBtn:
                moveStop(data, -1);
                break;
            case R.id.rightBtn:
                moveStop(data, 1);
                break;
            case R.id.play_control_btn:
                // This branch reads only infoWindow, so autoPlayAttractionInfo may pass null data.
                if (infoWindow.getType() != InfoWindow.TYPE_ATTRACTION) break;
                Media preAudio = null;
                if (AudioPlayerController.getInstance().isPlaying()) {
                    preAudio = AudioPlayerController.getInstance().getPlayingAudio();
                    AudioPlayerController.getInstance().stop();
                }
                // Tapping play on the audio that is already playing just stops it. Any other audio
                // is stopped, and the shown attraction's media plays from position 0.
                if (null != preAudio && preAudio.getAttractionId() == infoWindow.getInformationId() && preAudio.getId() == infoWindow.getMediaId())
                    return;
                playingAttractionMarker = attractionMarkerMap.get(infoWindow.getInformationId());
                AudioPlayerController.getInstance().play(infoWindow.getMediaId(), infoWindow.getInformationId(), 0);
                break;
        }
    }

    private void moveStop(JSONObject data, int step) {
        // Steps through station ids and wraps. With ids 1 to 12, stepping +1 from 12 gives 13,
        // which wraps to 1, and stepping -1 from 1 gives 0, which wraps to 12. A missing id
        // recurses further in the same direction: with ids 1, 2 and 4, +1 from 2 tries 3 and lands
        // on 4.
        int nextStationSort = data.getInteger("id") + step;
        if (nextStationSort < minStationSort) nextStationSort = maxStationSort;
        if (nextStationSort > maxStationSort) nextStationSort = minStationSort;
        Marker nextMarker = stationMarkerMap.get(nextStationSort);
        if (null != nextMarker) {
            onMarkerClick(nextMarker);
        } else {
            JSONObject d = new JSONObject();
            d.put("id", nextStationSort);
            moveStop(d, step);
        }
    }

    private void closeKeyboard() {
        // peekDecorView returns null before the window's decor exists; in that case there is no
        // keyboard to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        int resId = 0;
        // Press images appear on ACTION_DOWN and release images on ACTION_UP; other actions leave
        // the image unchanged. The auto-play button uses the same see and unsee images as the see
        // button.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.direction_my_btn:
                    resId = R.drawable.direction_press;
                    break;
                case R.id.see_btn:
                    resId = isShowPoints ? R.drawable.see_press : R.drawable.unsee_press;
                    break;
                case R.id.direction_map_btn:
                    resId = R.drawable.button_press;
                    break;
                case R.id.auto_play_btn:
                    resId = isAutoPlay ? R.drawable.see_press : R.drawable.unsee_press;
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // on release the icon shows the state the following click toggles to
            switch (v.getId()) {
                case R.id.direction_my_btn:
                    resId = R.drawable.direction;
                    break;
                case R.id.see_btn:
                    resId = isShowPoints ? R.drawable.unsee : R.drawable.see;
                    break;
                case R.id.direction_map_btn:
                    resId = R.drawable.button;
                    break;
                case R.id.auto_play_btn:
                    resId = isAutoPlay ? R.drawable.unsee : R.drawable.see;
                    break;
            }
        }
        if (resId != 0) view.setImageResource(resId);
        // Returning false lets the click listener still run after this swap.
        return false;
    }

    private void autoPlayAttractionInfo(Location location) {
        // The stored previous id keeps the same attraction from replaying on each location update,
        // and across restarts, until another one is auto-played.
        int pre = DataStorage.getInstance().getInt(this, "preAutoPlayAttractionId");
        if (null == attractionDataList) return;
        double minD = 0f;
        int next = 0;
        // Picks the nearest attraction within 100 m. With id 5 at 80 m and id 7 at 40 m, id 7
        // wins. next stays 0 when none is in range, so 0 works as the "none" value.
        for (JSONObject o : attractionDataList.toArray(new JSONObject[attractionDataList.size()])) {
            double distance = MyLocationManager.getManager(this).gps2m(location.getLatitude(), location.getLongitude(), o.getDoubleValue("lat"), o.getDoubleValue("lng"));
            // nearest attraction within 100 m
            if (distance <= 100 && (next == 0 || distance < minD)) {
                next = o.getInteger("id");
                minD = distance;
            }
        }
        if (next != pre && null != attractionMarkerMap.get(next)) {
            // Auto-play turns the attraction markers on so the opened marker can be seen.
            if (!isShowPoints) {
                isShowPoints = true;
                DataStorage.getInstance().putBoolean(this, "isShowPoints", isShowPoints);
                for (Marker m : attractionMarkerMap.values()) {
                    m.setVisible(isShowPoints);
                }
                seeBtn.setImageResource(isShowPoints ? R.drawable.img_see : R.drawable.img_unsee);
            }
            // Opens the attraction's info window as a tap would, then presses its play button.
            onMarkerClick(attractionMarkerMap.get(next));
            onClickBtn(null, R.id.play_control_btn);
            DataStorage.getInstance().putInt(this, "preAutoPlayAttractionId", next);
        }
    }

    private void getAnnouncementData() {
        // The raw response text is handed to the announcement bar on the main thread. A failed
        // request leaves the bar without data.
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.example/rest/api/notice?appId=Android&appKey=YOUR_APP_KEY";
                // logged without the app key
                String logUrl = "http://api.example/rest/api/notice?appId=Android";
                String data = null;
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    LogUtil.i(Constants.LOG_INFO_TAG, logUrl);
                    data = httpRequestor.doGet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.i(Constants.LOG_INFO_TAG, logUrl + "=" + data);

                if (null != data) {
                    final String fData = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            announcementBar.setData(fData);
                        }
                    });
                }
            }

        }.start();
    }

    private void autoShowAttractionInfo(Location location) {
        // Same nearest-within-100 m search as auto-play, but it only opens the info window and
        // keeps its own stored previous id, so the two features track attractions independently.
        int pre = DataStorage.getInstance().getInt(this, "preAutoShowAttractionId");
        if (null == attractionDataList) return;
        double minD = 0f;
        int next = 0;
        for (JSONObject o : attractionDataList.toArray(new JSONObject[attractionDataList.size()])) {
            double distance = MyLocationManager.getManager(this).gps2m(location.getLatitude(), location.getLongitude(), o.getDoubleValue("lat"), o.getDoubleValue("lng"));
            // nearest attraction within 100 m
            if (distance <= 100 && (next == 0 || distance < minD)) {
                next = o.getInteger("id");
                minD = distance;
            }
        }
        if (next != pre && null != attractionMarkerMap.get(next)) {
            onMarkerClick(attractionMarkerMap.get(next));
            DataStorage.getInstance().putInt(this, "preAutoShowAttractionId", next);
        }
    }
}
