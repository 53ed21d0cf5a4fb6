package com.jalrivik.dctrail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.activity.LauncherActivity;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.utils.SDKJsInterface;
import com.jalrivik.dctrail.view.page.Page;
import com.jalrivik.dctrail.utils.DataStorage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Helpers the tests share: the stub server, waiting for the app's background threads, and
 * reaching the map and the pages.
 */
public class TestSupport {

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Starts the stub server on the sample data folder (once per JVM).
     */
    public static StubServer server() {
        return StubServer.start(new File(System.getProperty("stub.data")));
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

    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The page ABaseActivity shows for this url (resumed, so its audio listener is registered). */
    public static Page basePage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABaseActivity.class).putExtra("url", url);
        return (Page) Robolectric.buildActivity(ABaseActivity.class, intent).setup().get().findViewById(R.id.commonPage);
    }

    /** The page's bridge, as its scripts reach it. */
    public static SDKJsInterface sdk(WebView page) {
        return (SDKJsInterface) shadowOf(page).getJavascriptInterface("sdk");
    }

    /** A page's sdk.method call; data is written with ' for ". */
    public static void callSdk(WebView page, String method, String data) {
        sdk(page).method("{\"method\":\"" + method + "\",\"data\":" + data.replace('\'', '"') + "}");
    }

    public static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /** The content of the popup window shown last. */
    public static View popupView() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * The marker at (lat, lng).
     */
    public static Marker marker(FragmentActivity activity, double lat, double lng) {
        Marker found = null;
        for (Marker m : map(activity).getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5) found = m;
        }
        return found;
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

    /** A file of the sample data folder (stubs/data), parsed. */
    public static Object sampleData(String name) throws IOException {
        return JSON.parse(Files.readString(new File(System.getProperty("stub.data"), name).toPath()));
    }

    /** Where MainActivity puts the marker of a station or attraction (it reads lat/lng as floats). */
    public static LatLng position(JSONObject item) {
        return new LatLng(item.getFloatValue("lat"), item.getFloatValue("lng"));
    }

    /** Serves a copy of the sample data in dir with one file replaced; server() switches back. */
    public static void serveChangedData(File dir, String name, String content) throws IOException {
        for (File f : new File(System.getProperty("stub.data")).listFiles()) {
            if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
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
