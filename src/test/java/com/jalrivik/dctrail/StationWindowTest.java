/*
 * Robolectric tests of MainActivity's station window, the popup that opens when a station marker
 * is tapped. Each test launches the app through TestSupport, waits until the map data and the
 * e-tour station list are in, and taps the visible marker at a station's position. It then checks
 * the title and name, which appear at once, and the next-bus line, which appears only after a
 * lookup finishes. The arrow buttons step through stations by stop number and wrap around at the
 * ends. One test serves a changed station list, so each test starts with the stub server on the
 * sample data and switches back to it afterwards.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.await;
import static com.jalrivik.dctrail.TestSupport.position;
import static com.jalrivik.dctrail.TestSupport.sampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The station window, with the e-tour station list that it asks the next bus with.
 */
@RunWith(RobolectricTestRunner.class)
public class StationWindowTest {
    /**
     * Suffix of every expected arrival line, after the minute span.
     */
    private static final String ETA_NOTE = " mins  (ETA may be affected by traffic conditions)";

    /**
     * Holds the changed copy of the sample data that a test serves; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    private View window;

    @Before
    public void startServer() {
        TestSupport.server();
    }

    /**
     * Calling server() again points the stub server back at the sample folder, which
     * serveChangedData had switched to the temporary copy.
     */
    @After
    public void backToSampleData() {
        TestSupport.server();
    }

    /**
     * Must run before tap or text, which use main and window; awaitMapData waits for the route,
     * test_data.json and the five e-tour stations, so the window's data is all loaded before a
     * tap.
     */
    private void open() throws Exception {
        main = TestSupport.launchMain();
        TestSupport.awaitMapData(main);
        window = main.findViewById(R.id.inforWindow);
    }

    /** Taps the station's marker (the attraction markers are hidden: "see" is off). */
    private void tap(LatLng at) {
        // Matches with exact LatLng equality, which holds because position() rounds lat/lng to
        // floats as MainActivity does; only the first visible match is clicked, and the test fails
        // if there is none.
        GoogleMap map = TestSupport.map(main);
        for (Marker m : map.getMarkers()) {
            if (m.isVisible() && m.getPosition().equals(at)) {
                map.click(m);
                return;
            }
        }
        fail("no marker at " + at);
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Title and name are checked at once, but the next-bus code shows only when the lookup ends,
     * so it waits up to 10 s for that view, then checks the spinner is gone; a null arrival means
     * the arrival line must be GONE.
     */
    private void assertStation(String stop, String name, String nextBus, String arrival) throws Exception {
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(stop, text(R.id.title));
        assertEquals(name, text(R.id.stop_content));
        await(() -> window.findViewById(R.id.next_bus_code).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, window.findViewById(R.id.next_bus_loading).getVisibility());
        assertEquals(nextBus, text(R.id.next_bus_code));
        assertEquals(arrival == null ? View.GONE : View.VISIBLE, window.findViewById(R.id.next_bus_desc).getVisibility());
        if (arrival != null) assertEquals(arrival, text(R.id.next_bus_desc));
    }

    @Test
    public void stationWindowShowsSoonestBusAndArrowsWrapAround() throws Exception {
        open();
        // Index 1 of stations.json is the station shown as Stop 2.
        LatLng stop2 = position(((JSONArray) sampleData("stations.json")).getJSONObject(1));
        tap(stop2);
        // The tap also centres the camera on the station.
        assertEquals(stop2, TestSupport.map(main).getCameraPosition().target);
        // Before the looper runs, the spinner shows and the next-bus code is hidden.
        assertEquals(View.VISIBLE, window.findViewById(R.id.next_bus_loading).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.next_bus_code).getVisibility());
        // bus.json: DC21-01 is 90 s from stop 2 (seq 2); DC21-02 is 500 s from stop 5, 920 s from stop 1
        assertStation("Stop 2", "U.S. Capitol", "Next Bus: DC21-01", "Arrival: 1 - 11" + ETA_NOTE);
        // Spans follow whole minutes of the wait, then ten more: 90 s gives 1 - 11, 920 s gives 15
        // - 25, 500 s gives 8 - 18. Left from Stop 1 wraps to Stop 5, the highest, and right from
        // there wraps back to Stop 1.
        window.findViewById(R.id.leftBtn).performClick();
        assertStation("Stop 1", "Union Station", "Next Bus: DC21-02", "Arrival: 15 - 25" + ETA_NOTE);
        window.findViewById(R.id.leftBtn).performClick();
        assertStation("Stop 5", "White House", "Next Bus: DC21-02", "Arrival: 8 - 18" + ETA_NOTE);
        window.findViewById(R.id.rightBtn).performClick();
        assertEquals("Stop 1", text(R.id.title));
    }

    @Test
    public void stationNoBusServesHasNoBusAndArrowsSkipMissingNumbers() throws Exception {
        JSONArray stations = (JSONArray) sampleData("stations.json");
        JSONObject navyYard = new JSONObject();
        // Stop 7 has no stop 6 before it and is not in bus.json, so it tests both the skip and the
        // no-bus case.
        navyYard.fluentPut("id", 7).fluentPut("sort", 7).fluentPut("name", "Navy Yard")
                .fluentPut("lat", 38.8765).fluentPut("lng", -77.0030);
        stations.add(navyYard);
        // Copies the sample data into the temporary folder with stations.json replaced, and serves
        // that copy; it must come before open() so the app loads the longer list.
        TestSupport.serveChangedData(tmp.getRoot(), "stations.json", stations.toJSONString());
        open();

        // Index 4 is Stop 5, the White House.
        tap(position(stations.getJSONObject(4)));
        assertStation("Stop 5", "White House", "Next Bus: DC21-02", "Arrival: 8 - 18" + ETA_NOTE);
        // Right from Stop 5 skips the missing number 6 and lands on Stop 7, which gets the no-bus
        // text and no arrival line.
        window.findViewById(R.id.rightBtn).performClick();
        assertStation("Stop 7", "Navy Yard", "No bus Available", null);
        window.findViewById(R.id.rightBtn).performClick();
        assertEquals("Stop 1", text(R.id.title));
    }

    @Test
    public void stationButtonsOpenStationPageAndNavigation() throws Exception {
        open();
        // Index 2 has id 3, which the page later receives in Global.init.
        JSONObject airAndSpace = ((JSONArray) sampleData("stations.json")).getJSONObject(2);
        tap(position(airAndSpace));
        // The info button and the content panel should open the same station page; each pass
        // checks a freshly opened page.
        for (int button : new int[] {R.id.info_btn, R.id.contentPanel}) {
            window.findViewById(button).performClick();
            Page page = TestSupport.page(TestSupport.topFragment(main));
            // The first load is station.html under files/, where the launcher copied the pages.
            assertTrue(TestSupport.loadedUrls(page).get(0).endsWith("/files/page/html/station.html"));
            // Reports the page loaded and idles 100 ms, after which the app sends the station id
            // to the page.
            TestSupport.finishLoad(page);
            assertTrue(TestSupport.loadedUrls(page).contains("javascript:Global.init({\"id\":3});"));
            // Closes the page fragment, so the next button opens a new one whose first load is
            // checked again.
            main.onBackPressed();
        }

        window.findViewById(R.id.direction_btn).performClick();
        Intent navigation = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The expected geo: string is built from floats, matching how the app reads the station's
        // lat/lng.
        assertEquals("geo:" + airAndSpace.getFloat("lat") + "," + airAndSpace.getFloat("lng"), navigation.getDataString());
    }
}
