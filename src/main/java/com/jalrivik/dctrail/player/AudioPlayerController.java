/*
 * Process-wide singleton that owns at most one AudioPlayer at a time and relays its callbacks to
 * listeners registered under string tags. play() builds a Media for the given ids in the stored
 * language, saving a default language first if none is stored. It then stops the current track and
 * starts a new player with the controller itself as that player's listener. Every callback is
 * forwarded to each registered listener. The stop, complete and error callbacks also drop the
 * player reference, so isPlaying and getPlayingAudio then report nothing playing.
 */
package com.jalrivik.dctrail.player;

import android.content.Context;

import com.jalrivik.dctrail.language.LanguageUtil;
import com.jalrivik.dctrail.model.Media;
import com.jalrivik.dctrail.utils.AppApplication;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.DataStorage;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayerController implements AudioPlayer.AudioPlayerListener {

    /**
     * Null whenever no track is loading or playing.
     */
    private AudioPlayer playingAudioPlayer;
    /**
     * One listener per tag. HashMap iteration gives no fixed notification order.
     */
    private Map<String, AudioPlayerControllerListener> listeners = new HashMap<>();

    /**
     * JVM class initialisation creates INSTANCE once, on the first getInstance call.
     */
    private static class AudioPlayerControllerHolder {
        private static final AudioPlayerController INSTANCE = new AudioPlayerController();
    }

    private AudioPlayerController() {
    }

    public static AudioPlayerController getInstance() {
        return AudioPlayerControllerHolder.INSTANCE;
    }

    public boolean isPlaying() {
        return playingAudioPlayer != null && playingAudioPlayer.isPlaying();
    }

    /**
     * Returns the media only while its player reports playing, otherwise null.
     */
    public Media getPlayingAudio() {
        return null != playingAudioPlayer && playingAudioPlayer.isPlaying() ? playingAudioPlayer.getMedia() : null;
    }

    public void play(int id, int attraction, int guide) {
        Context context = AppApplication.getContext();
        int lastLanguage = DataStorage.getInstance().getInt(context,
                "default_language");
        // A stored value of 0 counts as unset. The default code is written back so later calls
        // reuse it.
        if (lastLanguage == 0) {
            lastLanguage = LanguageUtil.getDefaultCode();
            DataStorage.getInstance().putInt(context,
                    "default_language", lastLanguage);
        }
        Media media = new Media();
        media.setId(id);
        media.setAttractionId(attraction);
        media.setGuideId(guide);
        media.setLanguageId(lastLanguage);
        // Both paths are built from language id and media id. For example, language 2 and id 15
        // end in "/2/15.mp3", with the local copy under STORAGE_PATH plus "media/".
        media.setPath("http://audio.example/app_api/v1/media/" + media.getLanguageId() + "/" + media.getId() + ".mp3");
        media.setSdPath(Constants.STORAGE_PATH + "media/" + media.getLanguageId() + "/" + media.getId() + ".mp3");


        // The track playing now is stopped first, so that its callbacks are over before the
        // field holds the new player.
        stop();
        playingAudioPlayer = new AudioPlayer(media, this);
        playingAudioPlayer.play();
    }

    /**
     * Acts only while the player reports playing; the resulting onStop callback then clears
     * playingAudioPlayer.
     */
    public void stop() {
        if (playingAudioPlayer != null && playingAudioPlayer.isPlaying()) {
            playingAudioPlayer.stop();
        }
    }

    /**
     * Any entry already under this tag is removed before the new one is stored, so a tag always
     * maps to the latest listener.
     */
    public void addListener(String tag, AudioPlayerControllerListener audioPlayerControllerListener) {
        System.out.println("---------注册监听：" + tag);
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                if (entry.getKey().equals(tag)) {
                    listeners.remove(tag);
                    break;
                }
            }
        }
        listeners.put(tag, audioPlayerControllerListener);
    }

    /**
     * Does nothing for an unknown tag.
     */
    public void removeListener(String tag) {
        System.out.println("---------移除监听：" + tag);
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                if (entry.getKey().equals(tag)) {
                    listeners.remove(tag);
                    break;
                }
            }
        }
    }

    @Override
    public void onStart(Media media) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onStart(media);
            }
        }
    }

    @Override
    public void onPlay(Media media) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onPlay(media);
            }
        }
    }


    /**
     * The reference is cleared after notifying; by then the player's own flag is already false, so
     * isPlaying reports false during these calls too.
     */
    @Override
    public void onStop(Media media) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onStop(media);
            }
        }
        playingAudioPlayer = null;
    }

    /**
     * Progress is relayed under the name onUpdate, still as a 0–100 percentage.
     */
    @Override
    public void onProgressUpdate(Media media, int progress) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onUpdate(media, progress);
            }
        }
    }

    /**
     * Completion is relayed as onEnd, and the finished player is dropped.
     */
    @Override
    public void onPlayComplete(Media media) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onEnd(media);
            }
        }
        playingAudioPlayer = null;
    }

    /**
     * Also reached synchronously from play() when the media is invalid or fails to load, leaving
     * the controller idle.
     */
    @Override
    public void onPlayError(Media media) {
        if (!listeners.isEmpty()) {
            for (Map.Entry<String, AudioPlayerControllerListener> entry : listeners.entrySet()) {
                entry.getValue().onError(media);
            }
        }
        playingAudioPlayer = null;
    }

    /**
     * Mirrors AudioPlayerListener, with progress, completion and error renamed onUpdate, onEnd and
     * onError.
     */
    public interface AudioPlayerControllerListener {
        void onStart(Media media);

        void onPlay(Media media);

        void onStop(Media media);

        void onUpdate(Media media, int progress);

        void onEnd(Media media);

        void onError(Media media);
    }
}
