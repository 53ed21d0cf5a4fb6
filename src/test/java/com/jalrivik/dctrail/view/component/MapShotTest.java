/*
 * Robolectric tests of map helpers. The first gives MapShotUtils a map fragment and a view whose
 * draw records the camera target, zoom and marker count, and checks one shot per station after the
 * looper runs, plus the map of station id to image path handed to its listener. The second
 * launches MainActivity and checks that InfoWinAdapter chooses the stop or the point layout from
 * the marker title's prefix.
 */
package com.jalrivik.dctrail.view.component;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.adapter.InfoWinAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * MapShotUtils' shot per station, and InfoWinAdapter's marker window.
 */
@RunWith(RobolectricTestRunner.class)
public class MapShotTest {

    @Test
    public void startShotShootsEachStationOnceTheMapArrives() {
        // basePage returns a Page whose context is a FragmentActivity, used here to host the map
        // fragment.
        FragmentActivity activity = (FragmentActivity) basePage(new Intent().putExtra("url", "file:///android_asset/page/html/station.html")).getContext();
        final SupportMapFragment fragment = new SupportMapFragment();
        // commitNow attaches the fragment at once, so its map can be read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final GoogleMap map = fragment.getGoogleMap();
        // This marker does not appear in any shot: each shot counts 0 markers.
        map.addMarker(new MarkerOptions().title("location_1").position(new LatLng(38.89, -77.03)));
        final List<String> shots = new ArrayList<>();
        // Every draw of this view adds one line with the camera target, zoom and marker count at
        // that moment.
        View shotView = new View(activity) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                LatLng at = map.getCameraPosition().target;
                shots.add(String.format(Locale.US, "%.4f,%.4f z%.0f markers %d", at.latitude, at.longitude, map.getCameraPosition().zoom, map.getMarkers().size()));
            }
        };
        // Gives the view a 64 by 32 size to draw at.
        shotView.layout(0, 0, 64, 32);
        // A TreeMap, so paths print in id order.
        final Map<Integer, String> paths = new TreeMap<>();

        MapShotUtils shooter = new MapShotUtils(shotView, fragment);
        shooter.listener = paths::putAll;
        shooter.startShot(JSON.parseArray("[{\"id\":3,\"lat\":38.8881,\"lng\":-77.0199},{\"id\":5,\"lat\":38.8893,\"lng\":-77.0502}]"));
        // startShot draws nothing itself; the shots run only when the main looper is idled.
        assertEquals(0, shots.size());
        shadowOf(Looper.getMainLooper()).idle();

        // One shot per station in array order, each with the camera on its lat/lng at zoom 15.
        assertEquals("[38.8881,-77.0199 z15 markers 0, 38.8893,-77.0502 z15 markers 0]", shots.toString());
        // Each station id maps to map_<id>.png under /storage/sdcard0.
        assertEquals("{3=/storage/sdcard0/map_3.png, 5=/storage/sdcard0/map_5.png}", paths.toString());
    }

    @Test
    public void infoWindowShowsStopOrPointLayoutByTitle() throws Exception {
        server();
        MainActivity main = launchMain();
        GoogleMap map = map(main);
        InfoWinAdapter adapter = new InfoWinAdapter(main);
        // A location_ title gives the stop layout: arrows and stop content visible (0), point
        // content gone (8), with the raw title shown.
        View stop = adapter.getInfoWindow(map.addMarker(new MarkerOptions().title("location_3").snippet("Union Station").position(new LatLng(38.8881, -77.0199))));
        assertEquals("0 0 0 8", visibilities(stop));
        assertEquals("location_3 Union Station", texts(stop, R.id.stop_content));
        // An attraction_ title gives the point layout: arrows and stop content gone, point content
        // visible.
        View point = adapter.getInfoWindow(map.addMarker(new MarkerOptions().title("attraction_2").snippet("Near stop 2").position(new LatLng(38.8881, -77.0199))));
        assertEquals("8 8 8 0", visibilities(point));
        assertEquals("attraction_2 Near stop 2", texts(point, R.id.point_description));
    }

    /** Visibility of the arrows, the stop content and the point content (0 visible, 8 gone). */
    private static String visibilities(View window) {
        // The four visibility codes joined by spaces, in the order arrows, stop content, point
        // content.
        return window.findViewById(R.id.leftBtn).getVisibility() + " " + window.findViewById(R.id.rightBtn).getVisibility() + " "
                + window.findViewById(R.id.stop_content).getVisibility() + " " + window.findViewById(R.id.point_content).getVisibility();
    }

    /** The window's title, then the text of its content label. */
    private static String texts(View window, int contentId) {
        return ((TextView) window.findViewById(R.id.title)).getText() + " " + ((TextView) window.findViewById(contentId)).getText();
    }
}
