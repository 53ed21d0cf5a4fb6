/*
 * Checks that a page's playAudio bridge call plays through AudioPlayerController and that the page
 * hears each stage as a javascript:Global.onAudio* URL. The single test plays two tracks from the
 * page, repeats the second one to stop it, and then drives the controller directly. audioEvents
 * turns the page's loaded URLs into short lines, so that the whole sequence can be compared as one
 * list.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A page's playAudio plays through AudioPlayerController and the page hears Global.onAudio*.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {
    private static final String AUDIO = "http://audio.example/app_api/v1/media/1/";

    @Test
    public void playAudioReportsToThePageAndTheSameMediaAgainStops() {
        AudioPlayerController.getInstance().stop(); // the controller outlives tests
        for (String id : new String[] {"101", "102"}) {
            // Each stream URL gets media info for a 10000 ms track with 200 ms of preparation,
            // which ShadowMediaPlayer needs before it will play a source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(10000, 200));
        }
        Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/attraction.html"));
        call(page, "setDefaultLanguage", "{'code':1}");

        call(page, "playAudio", "{'mediaId':101,'attractionId':1,'guideId':0}");
        // 2500 ms covers the 200 ms of preparation and some playback; in this span the page
        // receives updates at 10 and 20 percent of the 10000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Playing 102 first stops 101. The repeated call with the same mediaId then stops 102
        // before its preparation ends, so no Play or Update event arrives for it.
        call(page, "playAudio", "{'mediaId':102,'attractionId':2,'guideId':0}");
        call(page, "playAudio", "{'mediaId':102,'attractionId':2,'guideId':0}");
        // Idling another 1500 ms shows that no late Play or Update event comes for the stopped
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(Arrays.asList("Start 101/1 " + AUDIO + "101.mp3", "Play 101/1", "Update 101/1,10", "Update 101/1,20",
                "Stop 101/1", "Start 102/2 " + AUDIO + "102.mp3", "Stop 102/2"), audioEvents(loadedUrls(page)));
        assertFalse(AudioPlayerController.getInstance().isPlaying());

        // Calls made straight on the controller also reach the page. Starting 102 while 101 plays
        // sends Stop for 101 before Start for 102.
        AudioPlayerController.getInstance().play(101, 1, 0);
        AudioPlayerController.getInstance().play(102, 2, 0);
        List<String> events = audioEvents(loadedUrls(page));
        assertEquals("a second track stops the first", Arrays.asList("Start 101/1 " + AUDIO + "101.mp3", "Stop 101/1", "Start 102/2 " + AUDIO + "102.mp3"),
                events.subList(events.size() - 3, events.size()));
        AudioPlayerController.getInstance().stop();
    }

    /** "Hook id/attractionId[,percent]" for each Global.onAudio call, with the audio URL on start. */
    private static List<String> audioEvents(List<String> urls) {
        List<String> events = new ArrayList<>();
        for (String url : urls) {
            if (!url.startsWith("javascript:Global.onAudio")) continue;
            // args is the text between the first '(' and the last ')'; for an update it holds the
            // media object followed by a comma and the percent.
            String args = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'));
            // The media object ends at the last '}', and whatever follows it, such as ",10", is
            // appended to the event as is.
            JSONObject media = JSON.parseObject(args.substring(0, args.lastIndexOf('}') + 1));
            // The hook is the text between the prefix and '(', such as Start, Play, Update or
            // Stop.
            String hook = url.substring("javascript:Global.onAudio".length(), url.indexOf('('));
            // Only Start events add the media path, so the expected lines can check which URL was
            // streamed.
            events.add(hook + " " + media.getIntValue("id") + "/" + media.getIntValue("attractionId")
                    + args.substring(args.lastIndexOf('}') + 1) + (hook.equals("Start") ? " " + media.getString("path") : ""));
        }
        return events;
    }
}
