/*
 * Plays one audio track through Android's MediaPlayer and reports each stage to a single listener.
 * play() creates a fresh MediaPlayer and attaches its prepared, completion and error callbacks. It
 * then loads a local file synchronously or a remote path asynchronously. Once the prepared
 * callback fires, playback starts and a Handler-posted runnable reports percent progress every
 * second while the isPlaying flag stays true. stop(), completion and error each release the
 * MediaPlayer and null the field, so a player object serves one pass of one track.
 */
package com.jalrivik.dctrail.player;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.jalrivik.dctrail.model.Media;
import com.jalrivik.dctrail.utils.AppApplication;
import com.jalrivik.dctrail.utils.AppUtil;
import com.jalrivik.dctrail.utils.FileTools;

import java.io.IOException;

public class AudioPlayer {
    private final static String TAG = "AudioPlayer";

    /**
     * Milliseconds between progress reports.
     */
    private final static int UPDATE_DURATION = 1000;

    /**
     * True from the start of play(), including while the track is still preparing, until stop,
     * completion or an error clears it.
     */
    private boolean isPlaying;
    private Media media;
    private AudioPlayerListener audioPlayerListener;
    private MediaPlayer mediaPlayer;
    private Handler updateHandler = new Handler();
    /**
     * Reposts itself only while playing, so clearing isPlaying or removing the callback ends the
     * chain.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying()) {
                try {
                    double currentPosition = mediaPlayer.getCurrentPosition();
                    int duration = getMediaLength();
                    // currentPosition is a double, so the division is fractional rather than
                    // integer. For example, 45000 ms of 180000 gives 0.25 × 100 = 25.
                    int progress = (int) ((currentPosition / duration) * 100);
                    audioPlayerListener.onProgressUpdate(media, progress);

                    updateHandler.postDelayed(updateRunnable, UPDATE_DURATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public AudioPlayer(Media media, AudioPlayerListener audioPlayerListener) {
        this.media = media;
        this.audioPlayerListener = audioPlayerListener;
    }


    /**
     * Requires a non-null media with a non-zero id; otherwise it reports an error and creates no
     * MediaPlayer.
     */
    public void play() {
        isPlaying = true;
        if (media == null || media.getId() == 0) {
            isPlaying = false;
            audioPlayerListener.onPlayError(media);
            return;
        }

        mediaPlayer = new MediaPlayer();
        // The callbacks must be attached before either prepare call, so the prepared callback is
        // in place to start playback.
        configListener();

        String sdPath = media.getSdPath();
        Context context = AppApplication.getContext();

        // Prefer the locally stored file; otherwise stream from the remote path
        if (!TextUtils.isEmpty(sdPath) && AppUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && FileTools.isFileExist(sdPath)) {
            try {
                mediaPlayer.setDataSource(sdPath);
                // Blocks until the local file is ready.
                mediaPlayer.prepare();

            } catch (IOException e) {
                // On a failed load the player is released and state cleared, and onStart is
                // skipped because of the early return.
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
                audioPlayerListener.onPlayError(media);
                return;
            }
        } else {
            try {
                mediaPlayer.setDataSource(media.getPath());
                // Returns at once; playback begins later from the prepared callback, or the error
                // callback fires.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
                audioPlayerListener.onPlayError(media);
                return;
            }
        }

        // Signals that loading has begun. onPlay follows from the prepared callback once sound
        // actually starts.
        audioPlayerListener.onStart(media);
    }

    /**
     * Works even if the player was already released. It always clears the flag, cancels any
     * pending progress report and sends onStop, even when nothing was playing.
     */
    public void stop() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isPlaying = false;
        updateHandler.removeCallbacks(updateRunnable);
        audioPlayerListener.onStop(media);
    }


    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Duration in milliseconds, or 0 when no player exists or the query throws.
     */
    public int getMediaLength() {
        int mediaDuration = 0;
        if (mediaPlayer != null) {
            try {
                mediaDuration = mediaPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return mediaDuration;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    private void configListener() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Starts playback, notifies the listener, then schedules the first progress report
                // one interval later.
                AudioPlayer.this.mediaPlayer.start();
                audioPlayerListener.onPlay(media);
                updateHandler.postDelayed(updateRunnable, UPDATE_DURATION);

            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The null check covers a player that stop() has already released.
                if (AudioPlayer.this.mediaPlayer != null) {
                    AudioPlayer.this.mediaPlayer.release();
                    AudioPlayer.this.mediaPlayer = null;
                }

                isPlaying = false;
                audioPlayerListener.onPlayComplete(media);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (AudioPlayer.this.mediaPlayer != null) {
                    AudioPlayer.this.mediaPlayer.release();
                    AudioPlayer.this.mediaPlayer = null;
                }

                isPlaying = false;
                audioPlayerListener.onPlayError(media);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    /**
     * On success the calls arrive as onStart, onPlay, repeated onProgressUpdate, then
     * onPlayComplete or onStop; onPlayError can cut in at any stage.
     */
    public interface AudioPlayerListener {
        void onStart(Media media);

        void onPlay(Media media);

        void onStop(Media media);

        /**
         * 播放进度更新
         *
         * @param progress 0-100，百分比
         */
        void onProgressUpdate(Media media, int progress);

        void onPlayComplete(Media media);

        void onPlayError(Media media);
    }
}
