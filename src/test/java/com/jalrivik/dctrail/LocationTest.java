/*
 * Tests MainActivity's four map buttons, the location fixes that open or play the nearest
 * attraction, and the distance function. Before each test the stub server is started, audio is
 * stopped and the static auto play switch is reset. Afterwards the sample data is served again,
 * since one test serves changed attractions. moveTo advances the main looper a second before each
 * fix, and click idles it after each click, so the activity has handled both before any check.
 * Tests that skip allowLocation see a permission alert instead.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.model.Media;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.MyLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;

/**
 * The four map buttons ("see", auto play, my location, map), the location that
 * opens or plays the nearest attraction, and the distance rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server();
        // Audio from an earlier test would otherwise still count as playing here.
        AudioPlayerController.getInstance().stop();
        // auto play's switch outlives a test in this JVM
        ReflectionHelpers.setStaticField(MainActivity.class, "isAutoPlay", false);
    }

    @After
    public void backToSampleData() {
        server();
    }

    private void launch() throws Exception {
        // Waits for the map data, so the attraction markers exist before any button is pressed.
        main = launchMain();
        awaitMapData(main);
    }

    /** A new fix, a second after the last (the app asks for one a second at most). */
    private void moveTo(double lat, double lng) {
        // Advancing the clock first lets the fix count as new; the idle after it delivers the fix
        // to the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        locate(lat, lng);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String windowTitle() {
        View window = main.findViewById(R.id.inforWindow);
        // Null while the info window is hidden, else the text of its title.
        return window.getVisibility() != View.VISIBLE ? null : ((TextView) window.findViewById(R.id.title)).getText().toString();
    }

    /** Clicks the button and gives the title of the alert that it newly shows. */
    private String alertOnClick(int id) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(id);
        Dialog alert = ShadowDialog.getLatestDialog();
        // A different dialog proves this click showed it. The left button then closes it, so the
        // next call starts with no alert open.
        assertNotSame(before, alert);
        assertTrue(alert.isShowing());
        String title = text(alert, R.id.alert_title);
        alert.findViewById(R.id.alert_left_btn).performClick();
        return title;
    }

    @Test
    public void seeTogglesAttractionMarkersAndIsRemembered() throws Exception {
        launch();
        // The marker is found by its position, and it stays hidden until "see" is pressed.
        Marker lincoln = marker(main, 38.8893, -77.0502);
        assertFalse(lincoln.isVisible());
        click(R.id.see_btn);
        assertTrue(lincoln.isVisible());
        assertEquals(R.drawable.img_see, imageOf(main.findViewById(R.id.see_btn)));

        // A fresh MainActivity with no intent restores the remembered "see" state: the same button
        // image and a visible marker. Pressing the button then hides the marker again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> map(main) != null && marker(main, 38.8893, -77.0502) != null);
        awaitMapData(main);
        assertEquals(R.drawable.img_see, imageOf(main.findViewById(R.id.see_btn)));
        lincoln = marker(main, 38.8893, -77.0502);
        assertTrue(lincoln.isVisible());
        click(R.id.see_btn);
        assertFalse(lincoln.isVisible());
        assertEquals(R.drawable.img_unsee, imageOf(main.findViewById(R.id.see_btn)));
    }

    @Test
    public void locationNearAnAttractionOpensItsWindowWhileSeeIsOn() throws Exception {
        allowLocation();
        launch();
        click(R.id.see_btn);
        // 0.0003 degrees north of the Lincoln marker, about 33 m at 111.3 m per 0.001 degree of
        // latitude.
        moveTo(38.8896, -77.0502);
        assertEquals("Lincoln Memorial", windowTitle());
    }

    @Test
    public void autoPlayPlaysTheAttractionNearEachNewLocation() throws Exception {
        allowLocation();
        streamable(102, 103);
        launch();
        click(R.id.auto_play_btn);
        assertEquals(R.drawable.img_auto_play, imageOf(main.findViewById(R.id.auto_play_btn)));

        // A fix at attraction 2 plays its audio 102 and turns the attraction markers on.
        moveTo(38.8883, -77.0199);
        Media playing = AudioPlayerController.getInstance().getPlayingAudio();
        assertEquals(2, playing.getAttractionId());
        assertEquals(102, playing.getId());
        assertTrue("auto play shows the attractions", marker(main, 38.8893, -77.0502).isVisible());

        moveTo(38.8896, -77.0502);
        Media lincoln = AudioPlayerController.getInstance().getPlayingAudio();
        assertEquals(103, lincoln.getId());
        moveTo(38.8973, -77.0063); // Union Station: no attraction within 100 m
        // The same Media object is still set and still playing.
        assertSame("nothing new plays", lincoln, AudioPlayerController.getInstance().getPlayingAudio());
        assertTrue("nor is it pressed again, which would stop it", AudioPlayerController.getInstance().isPlaying());
        click(R.id.auto_play_btn);
        assertEquals(R.drawable.img_unauto_play, imageOf(main.findViewById(R.id.auto_play_btn)));
    }

    @Test
    public void withoutLocationTheButtonsShowThePermissionAlert() throws Exception {
        launch();
        assertEquals("Location is unavailable", alertOnClick(R.id.see_btn));
        assertEquals("Location is unavailable", alertOnClick(R.id.auto_play_btn));
        // After the alert, auto play stays off.
        assertEquals(R.drawable.img_unauto_play, imageOf(main.findViewById(R.id.auto_play_btn)));
        assertEquals("Location is unavailable", alertOnClick(R.id.direction_my_btn));
    }

    @Test
    public void mapButtonsShowPressedImagesWhileTouched() throws Exception {
        allowLocation();
        launch();
        // The arrays line up by index: the pressed image shows on down and move, and the released
        // image after up. With location allowed, the see and auto play clicks switch those buttons
        // on, so their released images are the "on" ones.
        int[] buttons = {R.id.direction_my_btn, R.id.see_btn, R.id.direction_map_btn, R.id.auto_play_btn};
        int[] pressed = {R.drawable.direction_press, R.drawable.unsee_press, R.drawable.button_press, R.drawable.unsee_press};
        int[] released = {R.drawable.direction, R.drawable.img_see, R.drawable.button, R.drawable.img_auto_play};
        for (int i = 0; i < buttons.length; i++) {
            View button = main.findViewById(buttons[i]);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(pressed[i], imageOf(button));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
            assertEquals("while the finger rests on it", pressed[i], imageOf(button));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("after the click", released[i], imageOf(button));
        }
    }

    @Test
    public void myLocationAndMapButtonsMoveTheCamera() throws Exception {
        allowLocation();
        launch();
        moveTo(38.8950, -77.0300);
        // The camera centres on the last fix at zoom 15, and the map button then moves it back to
        // Constants.CENTER.
        click(R.id.direction_my_btn);
        CameraPosition camera = map(main).getCameraPosition();
        assertEquals(38.8950, camera.target.latitude, 1e-9);
        assertEquals(-77.0300, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0);

        click(R.id.direction_map_btn);
        assertEquals(Constants.CENTER, map(main).getCameraPosition().target);
    }

    @Test
    public void nearestAttractionWithin100mOpens() throws Exception {
        // Air and Space Museum (2) at x = 0 and, moved here, Lincoln Memorial (3) 69 m east
        String attractions = Files.readString(sampleFile("attractions.json").toPath());
        // Moves Lincoln's coordinates onto the museum's latitude. At 38.8881°, 0.001 degree of
        // longitude is about 111.3 × cos 38.9° ≈ 86.6 m, so -77.0191 lies about 69 m east of the
        // museum at about -77.0199.
        serveChangedData(temp.newFolder(), "attractions.json", attractions.replace("38.8893, \"lng\": -77.0502", "38.8881, \"lng\": -77.0191"));
        allowLocation();
        launch();
        click(R.id.see_btn);
        // 0.00127 degree × 86.6 m ≈ 110 m, beyond 100 m, so no window opens.
        moveTo(38.8881, -77.02117); // 110 m west of 2
        assertEquals(null, windowTitle());
        // Both attractions are within 100 m, and the nearer one, at 20 m against 49 m, wins.
        moveTo(38.8881, -77.01967); // 20 m from 2, 49 m from 3
        assertEquals("National Air and Space Museum", windowTitle());
        // Now 19 m against 50 m, so the window switches to attraction 3.
        moveTo(38.8881, -77.01932); // 50 m from 2, 19 m from 3
        assertEquals("Lincoln Memorial", windowTitle());
    }

    @Test
    public void gps2mGivesMetres() {
        // Equal points give 0. 0.001 degree of latitude is about 111.3 m, and at latitude 60 the
        // same step in longitude is about half that, 55.7 m, since cos 60° is 0.5.
        MyLocationManager manager = MyLocationManager.getManager(RuntimeEnvironment.getApplication());
        assertEquals(0, manager.gps2m(38.889, -77.02, 38.889, -77.02), 1e-9);
        assertEquals(111.3, manager.gps2m(38.889, -77.02, 38.890, -77.02), 0.1);
        assertEquals(55.7, manager.gps2m(60, 10, 60, 10.001), 0.1);
    }
}
