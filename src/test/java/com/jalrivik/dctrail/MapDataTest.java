package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.await;
import static com.jalrivik.dctrail.TestSupport.position;
import static com.jalrivik.dctrail.TestSupport.sampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.view.component.MenuBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The map's stations, attractions, route and page data; the live buses.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    @Before
    public void startServer() {
        // Runs before every test, so each one starts with TestSupport's server up before
        // launchMain.
        TestSupport.server();
    }

    /**
     * Line "21" of bus.json is the only line these tests read; both its buses and its trail come
     * from here.
     */
    private static JSONObject line21() throws Exception {
        return ((JSONObject) sampleData("bus.json")).getJSONObject("lines").getJSONObject("21");
    }

    /** The markers standing where bus.json puts its running buses. */
    private static List<Marker> buses(GoogleMap map) throws Exception {
        // Only buses whose status is 1 count, and a marker is taken as a bus when its position
        // equals one of theirs exactly, since LatLng compares by value.
        Set<LatLng> at = new HashSet<>();
        for (JSONObject b : line21().getJSONArray("buses").toJavaList(JSONObject.class)) {
            if (b.getIntValue("status") == 1) at.add(new LatLng(b.getDoubleValue("lat"), b.getDoubleValue("lng")));
        }
        return map.getMarkers().stream().filter(m -> at.contains(m.getPosition())).collect(Collectors.toList());
    }

    /**
     * Collected into a set, so order and repeated positions don't matter when compared with marker
     * positions.
     */
    private static Set<LatLng> positions(JSONArray items) {
        return items.toJavaList(JSONObject.class).stream().map(TestSupport::position).collect(Collectors.toSet());
    }

    @Test
    public void mapShowsStationsHiddenAttractionsAndRouteAndWritesPageData() throws Exception {
        MainActivity main = TestSupport.launchMain();
        TestSupport.awaitMapData(main);
        GoogleMap map = TestSupport.map(main);
        JSONArray stations = (JSONArray) sampleData("stations.json");
        JSONArray attractions = (JSONArray) sampleData("attractions.json");

        // Bus markers are set aside first, so the remaining markers split by visibility into
        // stations (shown) and attractions (hidden).
        List<Marker> shown = new ArrayList<>(), hidden = new ArrayList<>();
        List<Marker> buses = buses(map);
        for (Marker m : map.getMarkers()) {
            if (!buses.contains(m)) (m.isVisible() ? shown : hidden).add(m);
        }
        assertEquals(stations.size(), shown.size());
        assertEquals(positions(stations), shown.stream().map(Marker::getPosition).collect(Collectors.toSet()));
        assertEquals(attractions.size(), hidden.size());
        assertEquals(positions(attractions), hidden.stream().map(Marker::getPosition).collect(Collectors.toSet()));
        // One click shows the hidden attractions and a second click hides them again, so the
        // button toggles.
        View see = main.findViewById(R.id.see_btn);
        see.performClick();
        for (Marker m : hidden) assertTrue(m.isVisible());
        see.performClick();
        for (Marker m : hidden) assertFalse(m.isVisible());

        List<LatLng> trail = new ArrayList<>();
        // Trail points are "lng|lat" strings, so index 1 is the latitude; "-77.0|38.9" becomes
        // LatLng(38.9, -77.0). The pipe is escaped because split takes a regex.
        for (String point : line21().getJSONArray("trail").toJavaList(String.class)) {
            String[] lngLat = point.split("\\|");
            trail.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
        }
        // Only the first polyline is compared, point for point and in order.
        assertEquals(trail, map.getPolylines().get(0).getPoints());

        // The page data file under the files dir must hold as many stations, guide attractions and
        // attractions as the samples do.
        JSONObject data = JSON.parseObject(Files.readString(new File(TestSupport.filesDir(), "page/json/test_data.json").toPath()));
        assertEquals(stations.size(), data.getJSONArray("stations").size());
        assertEquals(((JSONArray) sampleData("guides.json")).size(), data.getJSONArray("guideAttractions").size());
        JSONArray written = data.getJSONArray("attractions");
        assertEquals(attractions.size(), written.size());
        // Written attractions are matched by index to the sample order. Each nearByStation must be
        // "id: name" of the first id in the sample's stations list; a station 5 named X gives "5:
        // X".
        for (int i = 0; i < written.size(); i++) {
            int near = attractions.getJSONObject(i).getJSONArray("stations").getIntValue(0);
            String name = stations.toJavaList(JSONObject.class).stream()
                    .filter(s -> s.getIntValue("id") == near).findFirst().get().getString("name");
            assertEquals(near + ": " + name, written.getJSONObject(i).getString("nearByStation"));
        }
    }

    @Test
    public void busesArePolledOnlyOnTheMapTabAndShowTheirNextStop() throws Exception {
        MainActivity main = TestSupport.launchMain();
        TestSupport.awaitMapData(main);
        GoogleMap map = TestSupport.map(main);
        // The main looper is advanced by hand below, so poll timers fire only when the test lets
        // them.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Two running buses in bus.json means two bus markers; reaching that count is the sign the
        // first poll has landed.
        await(() -> buses(map).size() == 2);
        int markers = map.getMarkers().size();

        final List<Marker> first = buses(map);
        // Five seconds of looper time lets another poll run. None of the first Marker objects may
        // remain, while the total marker count stays the same.
        looper.idleFor(Duration.ofSeconds(5));
        await(() -> buses(map).size() == 2 && Collections.disjoint(first, buses(map)));
        assertEquals("replaced, not added", markers, map.getMarkers().size());
        // busMarkerData, read by reflection, still holds two entries after the swap, one per
        // running bus.
        assertEquals(2, ReflectionHelpers.<Map<?, ?>>getField(main, "busMarkerData").size());

        MenuBar menuBar = (MenuBar) main.findViewById(R.id.menuBar);
        // With the tickets tab chosen, 12 seconds of looper time, then a real 500 ms for any
        // answer, then a final idle to deliver it, must leave the very same markers.
        menuBar.clickTicketItem();
        final List<Marker> kept = buses(map);
        looper.idleFor(Duration.ofSeconds(12));
        Thread.sleep(500); // time for the answer of a poll, had one started
        looper.idle();
        assertEquals(kept, buses(map));

        // Going back to the map tab polls again, seen as two markers that are all new objects.
        menuBar.clickMapItem();
        await(() -> buses(map).size() == 2 && Collections.disjoint(kept, buses(map)));

        // The bus is picked by exact comparison of its latitude; its info window shows the code
        // and "Next Stop: id - name".
        Marker bus = buses(map).stream().filter(m -> m.getPosition().latitude == 38.8936).findFirst().get();
        map.click(bus);
        View window = map.getShownInfoWindow();
        assertEquals("DC21-01", ((TextView) window.findViewById(R.id.bus_code)).getText().toString());
        assertEquals("Next Stop: 2 - U.S. Capitol", ((TextView) window.findViewById(R.id.bus_next_station)).getText().toString());

        // After destroy, the requestor's isRunning flag, read by reflection, must be false.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertFalse("no polls after destroy", ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(main, "runningBusRequestor"), "isRunning"));
    }
}
