/*
 * Plays one URL at a time with a platform MediaPlayer that draws into the given SurfaceView,
 * opening the stream through MediaProxy and reporting progress and failures through Listener. play
 * stores the request and tears down any previous decoder, and startDecoder runs only once a
 * non-empty url and a live surface both exist, so whichever of play or surfaceCreated comes last
 * starts playback. Each decoder gets a fresh token from generationCounter, and releasePlayer bumps
 * the counter again, so callbacks and timeouts carrying an older token differ from the current
 * decoder's. Calls are expected on the thread that owns handler.
 */
package com.talvavel.tv.legacy.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import b.VideoSizeListener;

import playback.PlaybackTimeoutTask;
import playback.PlayerCompletionListener;
import playback.PlayerErrorListener;
import playback.PlayerInfoListener;
import playback.PlayerPreparedListener;
import playback.PlayerVideoSizeListener;

import util.GenerationCounter;

import java.util.Collections;
import java.util.Map;

public final class TvPlayer implements SurfaceHolder.Callback {
    public interface Listener {
        void ready();
        void ended();
        void videoSize(int width, int height);
        void state(String text);
        void error(String text);
    }
    public final Context appContext;
    public final SurfaceView surfaceView;
    public final MediaProxy proxy;
    public final Listener listener;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs
     * this player, and the timeout task runs there.
     */
    public final Handler handler = new Handler();
    public final GenerationCounter generationCounter = new GenerationCounter();

    public MediaPlayer player;
    public PlaybackTimeoutTask timeoutTask;
    public String url = "";
    public Map headers = Collections.emptyMap();
    public long resumePosition;
    /**
     * Copy of the token issued by the latest startDecoder; it is volatile so other threads can
     * read it.
     */
    public volatile int generation;
    public volatile boolean buffering;
    public boolean prepared;
    public boolean surfaceReady;
    public boolean playRequested;
    public boolean closed;
    public boolean sizeLogged;

    public TvPlayer(Context context, SurfaceView surface, MediaProxy proxy, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.surfaceView = surface;
        this.proxy = proxy;
        this.listener = listener;
        surface.getHolder().addCallback(this);
        proxy.setVideoSizeListener(new VideoSizeListener(this, listener));
    }

    public void play(String playUrl, Map<String, String> playHeaders, long positionMs) {
        Log.i("TV4Player", "Playback requested");
        url = playUrl;
        headers = playHeaders;
        resumePosition = positionMs;
        playRequested = true;
        // The old decoder and proxy stream go away before the new one starts, so at most one
        // MediaPlayer exists at a time.
        releasePlayer();
        proxy.revoke();
        // Without a surface the request is only stored, and surfaceCreated starts it later.
        if (surfaceReady) startDecoder(); else listener.state("正在准备画面…");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("TV4Player", "Video surface created");
        surfaceReady = true;
        startDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("TV4Player", "Video surface destroyed");
        // Read before releasePlayer, because once prepared is cleared position() just returns the
        // previous resumePosition.
        resumePosition = position();
        surfaceReady = false;
        releasePlayer();
        proxy.revoke();
    }

    public void toggle() {
        // Until the prepared flag is set, toggle does nothing instead of calling into an
        // unprepared player.
        if (!prepared || player == null) return;
        // If the player is in a state that rejects the call, the exception becomes a user-facing
        // error instead of propagating.
        try {
            if (player.isPlaying()) {
                player.pause();
                playRequested = false;
                listener.state("已暂停");
            } else {
                player.start();
                playRequested = true;
                listener.state("正在播放");
            }
        } catch (RuntimeException ignored) {
            listener.error("播放状态已失效，请重新打开节目");
        }
    }

    public void seek(long deltaMs) {
        if (!prepared || player == null) return;
        try {
            // Clamps the target to the range 0 to duration minus one second. At 5000 ms with delta
            // -10000 it becomes 0. At 59500 ms of a 60000 ms clip with delta +10000 it becomes
            // 59000. An unknown duration of 0 keeps only the lower bound.
            long next = Math.max(0, position() + deltaMs);
            long duration = duration();
            if (duration > 0) next = Math.min(next, Math.max(0, duration - 1000));
            // seekTo takes an int, so the long is capped at Integer.MAX_VALUE before the cast.
            player.seekTo((int) Math.min(Integer.MAX_VALUE, next));
        } catch (RuntimeException ignored) {
            listener.state("此视频暂不支持快进快退");
        }
    }

    public void refreshVideoSize() {
        try {
            if (!prepared || player == null) return;
            int width = player.getVideoWidth(), height = player.getVideoHeight();
            // Only the first poll is logged; later polls report the size silently.
            if (!sizeLogged) { sizeLogged = true; Log.i("TV4Player", "Video size polled " + width + "x" + height); }
            // A size of zero means it is not known yet, so it is not forwarded.
            if (width > 0 && height > 0) listener.videoSize(width, height);
        } catch (RuntimeException ignored) {}
    }

    public long position() {
        // Before preparation, or if the player throws, the saved resumePosition is returned in
        // place of the live position.
        try { return prepared && player != null ? player.getCurrentPosition() : resumePosition; }
        catch (RuntimeException ignored) { return resumePosition; }
    }

    public long duration() {
        try { return prepared && player != null ? Math.max(0, player.getDuration()) : 0L; }
        catch (RuntimeException ignored) { return 0L; }
    }

    public boolean playing() {
        try { return prepared && player != null && player.isPlaying(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Reports not playing while the buffering flag is set, even if the player itself is playing.
     */
    public boolean observedPlaying() { return !buffering && playing(); }

    public void stop() {
        // With url cleared, a later surfaceCreated does nothing instead of restarting the old
        // stream.
        url = "";
        playRequested = false;
        releasePlayer();
        proxy.revoke();
    }

    public void close() {
        // Set first, so startDecoder and handleError ignore anything that arrives during or after
        // shutdown.
        closed = true;
        stop();
        proxy.close();
        surfaceView.getHolder().removeCallback(this);
    }

    public final void startDecoder() {
        if (closed || url.length() == 0 || !surfaceReady) return;
        Log.i("TV4Player", "Creating decoder");
        // The token is one above the counter, and the increment in releasePlayer makes it stale
        // later. If the counter is 4 the token is 5; after a release the counter is 6, so
        // callbacks holding 5 are no longer current.
        final int token = generationCounter.current + 1;
        generationCounter.current = token;
        generation = token;
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDisplay(surfaceView.getHolder());
            player.setScreenOnWhilePlaying(true);
            // Each listener gets both the token and this exact instance.
            final MediaPlayer active = player;
            player.setOnPreparedListener(new PlayerPreparedListener(this, token, active));
            player.setOnCompletionListener(new PlayerCompletionListener(this, token, active));
            player.setOnErrorListener(new PlayerErrorListener(this, token, active));
            player.setOnInfoListener(new PlayerInfoListener(this, token, active));
            player.setOnVideoSizeChangedListener(new PlayerVideoSizeListener(this, token, active));
            // If opening the proxy or setting the source throws, the catch reports through
            // handleError with this token, which is still current.
            player.setDataSource(proxy.open(url, headers));
            player.prepareAsync();
            listener.state("正在连接视频…");
            timeoutTask = new PlaybackTimeoutTask(this, token, 0);
            // A 30-second timeout task for this token, which releasePlayer cancels.
            handler.postDelayed(timeoutTask, 30_000L);
        } catch (Exception error) { handleError("此线路暂不兼容 Android 4.0，请尝试其他线路", token); }
    }

    public final void releasePlayer() {
        // Invalidates every outstanding token before teardown, even when there is no player.
        generationCounter.current++;
        if (timeoutTask != null) { handler.removeCallbacks(timeoutTask); timeoutTask = null; }
        prepared = false; buffering = false;
        MediaPlayer old = player; player = null;
        if (old == null) return;
        // Callbacks are detached before reset, so the old instance can no longer reach its
        // listeners during teardown.
        old.setOnPreparedListener(null); old.setOnCompletionListener(null);
        old.setOnErrorListener(null); old.setOnInfoListener(null); old.setOnVideoSizeChangedListener(null);
        // If reset fails the error is ignored, so release still runs.
        try { old.reset(); } catch (RuntimeException ignored) {}
        old.release();
    }

    public final void handleError(String text, int token) {
        // Errors carrying a stale token, and errors after close, are dropped, so an old decoder
        // cannot tear down the one that replaced it.
        if (!generationCounter.isCurrent(token) || closed) return;
        final String mediaError = proxy.getLastError(); Log.w("TV4Player", text + "; media=" + mediaError);
        // playRequested is cleared, so playback resumes only on a new play call.
        releasePlayer(); proxy.revoke(); playRequested = false; listener.error(text);
    }
}
