package com.jalrivik.dctrail;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.activity.LauncherActivity;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.utils.FragmentStack;
import com.jalrivik.dctrail.utils.SDKJsInterface;
import com.jalrivik.dctrail.view.page.Page;
import com.jalrivik.dctrail.utils.DataStorage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Helpers the tests share: the stub server, waiting for the app's background threads, and
 * reaching the map and the pages.
 */
public class TestSupport {
    private static final File SAMPLE = new File(System.getProperty("stub.data"));

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Starts the stub server on the sample data folder (once per JVM).
     */
    public static StubServer server() {
        return StubServer.start(SAMPLE);
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) return;
            if (System.currentTimeMillis() > end) Assert.fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    public static Intent awaitStartedActivity(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        await(new Condition() {
            public boolean met() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The activity intent started next, if any. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the app as its user does: LauncherActivity copies the pages and opens MainActivity,
     * whose map is then ready.
     */
    public static MainActivity launchMain() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStartedActivity(launcher)).setup().get();
        await(() -> map(main) != null);
        return main;
    }

    public static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
    }

    public static List<String> loadedUrls(WebView webView) {
        return ShadowPageWebView.loadedUrls(webView);
    }

    /** The last URL the page was told to load. */
    public static String last(WebView page) {
        List<String> urls = loadedUrls(page);
        return urls.get(urls.size() - 1);
    }

    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Opens ABaseActivity as the app does, with these extras, and returns its page (resumed, so
     * its audio listener is registered).
     */
    public static Page basePage(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABaseActivity.class).putExtras(extras);
        return page(Robolectric.buildActivity(ABaseActivity.class, intent).setup().get());
    }

    public static Page page(Activity host) {
        return (Page) host.findViewById(R.id.commonPage);
    }

    public static Page page(Fragment host) {
        return (Page) host.getView().findViewById(R.id.commonPage);
    }

    /** The fragment page on top, shown in MainActivity's fragment container. */
    public static ABaseFragment topFragment(MainActivity main) {
        ABaseFragment top = (ABaseFragment) FragmentStack.getCurrentFragment();
        assertSame(main.findViewById(R.id.fragmentContent), top.getView().getParent());
        return top;
    }

    /**
     * The web view reports its page loaded to the Page's client; the app answers 100 ms later.
     * (Robolectric 4.18's performSuccessfulPageLoadClientCallbacks only applies to later loads,
     * javascript: ones too, which a real web view does not report.)
     */
    public static void finishLoad(WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = loadedUrls(page).get(0);
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The page's bridge, as its scripts reach it. */
    public static SDKJsInterface sdk(WebView page) {
        return (SDKJsInterface) shadowOf(page).getJavascriptInterface("sdk");
    }

    /** A bridge call as a page makes it: sdk.method('{"method":...,"data":...}'), data written with ' for ". */
    public static void call(WebView page, String method, String data) {
        sdk(page).method("{\"method\":\"" + method + "\",\"data\":" + data.replace('\'', '"') + "}");
    }

    /** The content of the popup window shown last. */
    public static View popupView() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The text of a TextView of the dialog. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    public static int imageOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * The marker at (lat, lng).
     */
    public static Marker marker(FragmentActivity activity, double lat, double lng) {
        for (Marker m : map(activity).getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5) return m;
        }
        return null;
    }

    /** Grants fine location, with the GPS provider on. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix at (lat, lng), taken now: the last known location, handed to the listeners too. */
    public static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(location);
    }

    /** The application's LocationManager, the one MyLocationManager asks (a new one each test). */
    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Chooses language 1 and lets Robolectric's media player stream these media of it: each 10 s
     * long, prepared 100 ms after it is asked to.
     */
    public static void streamable(int... mediaIds) {
        DataStorage.getInstance().putInt(RuntimeEnvironment.getApplication(), "default_language", 1);
        for (int id : mediaIds) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.example/app_api/v1/media/1/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
    }

    /** A file of the sample data folder (stubs/data). */
    public static File sampleFile(String name) {
        return new File(SAMPLE, name);
    }

    /** A file of the sample data folder, parsed. */
    public static Object sampleData(String name) throws IOException {
        return JSON.parse(Files.readString(sampleFile(name).toPath()));
    }

    /** Where MainActivity puts the marker of a station or attraction (it reads lat/lng as floats). */
    public static LatLng position(JSONObject item) {
        return new LatLng(item.getFloatValue("lat"), item.getFloatValue("lng"));
    }

    /** Serves a copy of the sample data in dir with one file replaced; server() switches back. */
    public static void serveChangedData(File dir, String name, String content) throws IOException {
        Path sample = SAMPLE.toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        Files.writeString(new File(dir, name).toPath(), content);
        StubServer.start(dir);
    }

    /**
     * Waits until MainActivity has its map data: the route, page/json/test_data.json and the
     * e-tour station list of line 21 (five stations in bus.json).
     */
    public static void awaitMapData(MainActivity main) throws Exception {
        Field etour = MainActivity.class.getDeclaredField("etourStationMap");
        etour.setAccessible(true);
        File data = new File(filesDir(), "page/json/test_data.json");
        await(() -> map(main).getPolylines().size() == 1 && ((Map<?, ?>) etour.get(main)).size() == 5
                && new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).contains("nearByStation"));
    }
}
