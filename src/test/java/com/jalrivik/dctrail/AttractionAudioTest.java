/*
 * Opens the attraction info window from the main screen's map, then checks what the window shows,
 * what its info button opens, and how its play control drives AudioPlayerController. Each test
 * starts from openAttractionWindow, which starts the test server, stops the shared controller,
 * waits for map data, presses see_btn and clicks the attraction's marker. The helpers tap and
 * visibility then act on views inside that window. Playback is faked with TestSupport.streamable
 * and Robolectric's ShadowMediaPlayer, and the main looper is idled so that a prepared track can
 * start.
 */
package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalrivik.dctrail.activity.MainActivity;
import com.jalrivik.dctrail.fragment.ABaseFragment;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The attraction window (Lincoln Memorial, id 3, media 103, stations [4, 5]) and its audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AttractionAudioTest {
    private MainActivity main;
    private View window;

    @Before
    public void openAttractionWindow() throws Exception {
        TestSupport.server();
        // The controller is a singleton that outlives each test, so a track left playing by an
        // earlier test would turn the next play tap into a stop.
        AudioPlayerController.getInstance().stop();
        main = TestSupport.launchMain();
        TestSupport.awaitMapData(main);
        main.findViewById(R.id.see_btn).performClick();
        // The marker is found by its position, and the assertions below show that the marker at
        // this point is the Lincoln Memorial.
        TestSupport.map(main).click(TestSupport.marker(main, 38.8893, -77.0502));
        window = main.findViewById(R.id.inforWindow);
    }

    private void tap(int id) {
        window.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return window.findViewById(id).getVisibility();
    }

    @Test
    public void windowShowsAttractionAndInfoOpensItsPage() {
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Lincoln Memorial", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("Near Stop 4", ((TextView) window.findViewById(R.id.point_title)).getText().toString());
        assertEquals("4: Washington Monument", ((TextView) window.findViewById(R.id.point_description)).getText().toString());
        ImageView icon = (ImageView) window.findViewById(R.id.icon);
        // its own picture, told apart by its size (attraction_3.png is 88 x 88) as Robolectric draws no pixels
        assertTrue(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription().contains("height=88.0 and width=88.0"));

        tap(R.id.info_btn);
        ABaseFragment info = TestSupport.topFragment(main);
        // The page is handed the attraction id as a JSON string under "params", so 3 here matches
        // the window's attraction.
        assertEquals("{\"id\":3}", info.getArguments().getString("params"));
        assertTrue(TestSupport.loadedUrls(TestSupport.page(info)).get(0).endsWith("/page/html/attraction.html"));
    }

    @Test
    public void playStreamsWithLoadingThenProgressAndPlayAgainStops() {
        TestSupport.streamable(103);
        tap(R.id.play_control_btn);
        // Right after the tap the track is still preparing: the spinner shows and the status icon
        // already offers stop, so a second tap now would stop the track.
        assertEquals(View.VISIBLE, visibility(R.id.loading));
        assertEquals(R.drawable.infowindow_stop_btn, TestSupport.imageOf(window.findViewById(R.id.status)));

        // Idling 100 ms of main-looper time lets the shadow player finish preparing, so playback
        // has started and progress replaces the spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AudioPlayerController.getInstance().isPlaying());
        assertEquals(View.INVISIBLE, visibility(R.id.loading));
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));

        // A tap on the same control while its track plays stops the track instead of restarting
        // it.
        tap(R.id.play_control_btn);
        assertFalse(AudioPlayerController.getInstance().isPlaying());
        assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
        assertEquals(R.drawable.infowindow_play_btn, TestSupport.imageOf(window.findViewById(R.id.status)));
    }

    @Test
    public void stopButtonStopsAudioOnceWindowIsClosed() {
        TestSupport.streamable(103);
        tap(R.id.play_control_btn);
        View stop = main.findViewById(R.id.stop_btn);
        // While the window is open the main screen's stop_btn stays hidden, even though audio is
        // playing.
        assertEquals(View.INVISIBLE, stop.getVisibility());

        // A map click away from any marker closes the window, and the stop button then shows so
        // that playback can still be stopped.
        TestSupport.map(main).click(new LatLng(38.9, -77.0));
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertFalse(AudioPlayerController.getInstance().isPlaying());
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    @Test
    public void localFilePlaysOnlyWithStoragePermission() throws Exception {
        TestSupport.streamable(103);
        // The local copy sits at STORAGE_PATH plus media/1/103.mp3, which is the same tail as the
        // stream URL checked below.
        File local = new File(Constants.STORAGE_PATH + "media/1/103.mp3");
        assertTrue(local.getParentFile().isDirectory() || local.getParentFile().mkdirs());
        assertTrue(local.isFile() || local.createNewFile());
        // ShadowMediaPlayer plays a source only once media info is registered for it: here a 10000
        // ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A one-element array lets the lambda keep the shadow of the most recently created player.
        final ShadowMediaPlayer[] last = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = shadow);

        // Without the storage permission the existing file is ignored and the stream URL is used.
        tap(R.id.play_control_btn);
        assertEquals(DataSource.toDataSource("http://audio.example/app_api/v1/media/1/103.mp3"), last[0].getDataSource());
        // This tap stops the stream, so the next tap starts a fresh player instead of stopping
        // one.
        tap(R.id.play_control_btn);

        // Once WRITE_EXTERNAL_STORAGE is granted, the same media id plays from the local file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.play_control_btn);
        assertEquals(DataSource.toDataSource(local.getPath()), last[0].getDataSource());
        assertTrue(AudioPlayerController.getInstance().isPlaying());
        AudioPlayerController.getInstance().stop();
        // Deleting the file keeps later tests that play media 103 on the streaming path.
        assertTrue(local.delete());
    }
}
