// Stand-in for LibVLC's MediaPlayer. LibVLC is native and can't run on a JVM, so play()
// only checks that the media can be opened (an existing file, or http/https answering 200)
// and posts the matching events on the main looper. Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    // A real open takes time, so events arrive after this delay.
    private static final long OPEN_DELAY_MS = 300;
    private static final int TIMEOUT_MS = 2000;

    private final LibVLC libVlc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VLCVout vout = new VLCVout();
    private volatile Media media;
    private volatile EventListener listener;
    private volatile boolean playing;
    private float scale;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectRatio(String aspect) {
        this.aspectRatio = aspect;
    }

    // null removes the listener.
    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    // Opens the media once, synchronously; the outcome is reported by posted events.
    public void play() {
        if (playing) {
            return;
        }
        Media m = media;
        if (m != null && canOpen(m.uri)) {
            playing = true;
            post(new Event(Event.Buffering, 100f));
            post(new Event(Event.Playing));
        } else {
            post(new Event(Event.EncounteredError));
        }
    }

    public void pause() {
        playing = false;
        post(new Event(Event.Paused));
    }

    public void stop() {
        boolean wasPlaying = playing;
        playing = false;
        if (wasPlaying) {
            post(new Event(Event.Stopped));
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    // Delivered later on the main looper to whichever listener is set at that time.
    private void post(final Event event) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(event);
                }
            }
        }, OPEN_DELAY_MS);
    }

    // True for an existing file (file scheme or plain path) or an http/https URL answering 200.
    private static boolean canOpen(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        try {
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                String path = uri.getPath() != null ? uri.getPath() : uri.toString();
                return new File(path).isFile();
            }
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("GET");
                    return conn.getResponseCode() == 200;
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public interface EventListener {
        void onEvent(MediaPlayer.Event event);
    }

    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EncounteredError = 266;

        public final int type;
        private final float buffering;

        Event(int type) {
            this(type, 0f);
        }

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    // Records the video output calls so tests can read them (cast getVLCVout() to this).
    public static final class VLCVout implements IVLCVout {
        public volatile SurfaceView view;
        public volatile int width;
        public volatile int height;
        public volatile boolean attached;

        VLCVout() {
        }

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.view = videoView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }
    }
}
